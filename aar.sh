#!/usr/bin/env bash
# Clears the copied app sources and classes, unpacks the AAR dependencies (classes into target/classes,
# resources for aapt), then aapt makes R.
set -e
cd "$(dirname "$0")"
out=target; rm -rf $out/aar-x $out/classes $out/generated-sources/app; mkdir -p $out/aar-x $out/classes $out/generated-sources/r
res=(-S src/main/res); pk=com.quanetia.trainchinese.library
for a in $out/aar/*.aar; do
  n=$(basename "$a" .aar); d=$out/aar-x/$n; mkdir -p $d; unzip -q -o "$a" -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $out/classes -x 'META-INF/*' 2>/dev/null || true
  [ -d $d/res/values ] && sed -i -E 's#<id name=("[^"]*")( ?/>)#<item type="id" name=\1\2#g' $d/res/values/*.xml
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then res+=(-S $d/res); pk="$pk:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"; fi
done
# OCR (tess-two's stand-in, stubs/com/googlecode): chi_sim.mp3 is Debian's chi_sim data (tesseract-ocr-chi-sim) as the
# gzip-compressed tar that TCOCRStorage installs; libjpgt and libpngt, which TCOCRHighlightActivity loads by name, are
# empty libraries that load Debian's libjpeg and libpng, put on the tests' java.library.path (target/native).
chi=$(dpkg -L tesseract-ocr-chi-sim | grep '/tessdata/chi_sim.traineddata$')
tar --format=ustar --owner=0 --group=0 --mtime=@0 -C "$(dirname "$(dirname "$chi")")" -cf - tessdata/chi_sim.traineddata | gzip -n > src/main/assets/chi_sim.mp3
mkdir -p $out/native
gcc -shared -fPIC -x c /dev/null -o $out/native/libjpgt.so -Wl,--no-as-needed -l:libjpeg.so.62
gcc -shared -fPIC -x c /dev/null -o $out/native/libpngt.so -Wl,--no-as-needed -l:libpng16.so.16
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
  --extra-packages "$pk" -F $out/resources.ap_
mkdir -p $out/test-classes/com/android/tools
cat > $out/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.quanetia.trainchinese.ru
EOP
