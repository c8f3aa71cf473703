package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.platform.TCPlatformCryptoUtils;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

/**
 * Model class for a dictionary entry. The translation is kept encrypted
 * until it is first requested.
 * 
 */
public class TCDictionaryEntry extends TCAbstractContent
{
	/* Encrypted translation */
	private byte[] encryptedTranslation = null;

	/**
	 * wordID is also the identity used by equals(). The translation stays as encrypted bytes until
	 * getTranslation() is called.
	 */
	public TCDictionaryEntry(int wordID, String simplified, String traditional, String pinyin, String numericPinyin, String english, String notes, byte[] encryptedTranslation, String linkedIDs,
			String classifier, String frequency)
	{
		super(wordID, simplified, traditional, pinyin, numericPinyin, english, notes, classifier, frequency);

		// Translation is decrypted on demand in getTranslation()
		this.encryptedTranslation = encryptedTranslation;

		// Save content links if there are any
		this.linkedIDs = linkedIDs;
	}

	/**
	 * User-entered / new content.
	 * 
	 * @param pinyin
	 * @param english
	 * @param notes
	 */
	public TCDictionaryEntry(String pinyin, String english, String notes)
	{
		super(0, null, null, pinyin, TCStringUtils.getNumericFromPinyin(pinyin), english, notes, null, null);
	}
	
	public TCDictionaryEntry(String zh, String pinyin, String english, String notes)
	{
		super(0, zh, null, pinyin, TCStringUtils.getNumericFromPinyin(pinyin), english, notes, null, null);
	}

	/**
	 * Standard pinyin is built from numeric pinyin on first call and cached. If neither is set, it
	 * becomes "" and is never rebuilt.
	 */
	@Override
	public String getPinyin()
	{
		// If only numeric pinyin is available, generate standard pinyin
		if (strPinyin == null)
		{
			if (strNumericPinyin == null)
				strPinyin = "";
			else
				strPinyin = TCStringUtils.getPinyinFromNumeric(strNumericPinyin);
		}

		return strPinyin;
	}

	/**
	 * Decryption runs at most once. On failure the translation becomes "", and since the encrypted
	 * bytes are dropped it is never retried.
	 */
	@Override
	public String getTranslation()
	{
		if (encryptedTranslation != null)
		{
			// Decode translation now...
			try
			{
				strTranslation = TCPlatformCryptoUtils.decryptStringBytes(encryptedTranslation);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				strTranslation = "";
			}

			// No longer need the encrypted version
			encryptedTranslation = null;
		}

		return strTranslation;
	}

	/**
	 * Entries are equal when their word IDs match, whatever their text.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TCDictionaryEntry))
			return false;

		TCDictionaryEntry entry = (TCDictionaryEntry) obj;
		if (entry.getWordID() == wordID)
			return true;

		return false;
	}
}
