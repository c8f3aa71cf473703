// Stand-in for the view properties that the Kotlin Android Extensions plugin (kotlinx.android.synthetic,
// not available for this Kotlin version) generated for layout activity_subscriber_benefits: each looks its view up by id.
package kotlinx.android.synthetic.main.activity_subscriber_benefits

import android.app.Activity
import android.view.View
import com.quanetia.trainchinese.library.R

/**
 * Each access calls findViewById again, where the plugin's accessors cached the view per activity.
 */
val Activity.accountBenefitsInstallButtonWriter: View get() = findViewById(R.id.accountBenefitsInstallButtonWriter)
val Activity.accountBenefitsInstallButtonPinyin: View get() = findViewById(R.id.accountBenefitsInstallButtonPinyin)
val Activity.accountBenefitsInstallButtonNumbers: View get() = findViewById(R.id.accountBenefitsInstallButtonNumbers)
val Activity.accountBenefitsInstallButtonAudio: View get() = findViewById(R.id.accountBenefitsInstallButtonAudio)
val Activity.accountBenefitsCloseButton: View get() = findViewById(R.id.accountBenefitsCloseButton)
