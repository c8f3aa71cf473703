// Stands in for the view accessors that the old Kotlin Android Extensions plugin generated from
// layout/activity_subscriber_benefits.xml: one property a view id that the Kotlin code uses.
package kotlinx.android.synthetic.main.activity_subscriber_benefits

import android.app.Activity
import android.view.View
import com.quanetia.trainchinese.library.R

val Activity.accountBenefitsInstallButtonWriter: View get() = findViewById<View>(R.id.accountBenefitsInstallButtonWriter)!!
val Activity.accountBenefitsInstallButtonPinyin: View get() = findViewById<View>(R.id.accountBenefitsInstallButtonPinyin)!!
val Activity.accountBenefitsInstallButtonNumbers: View get() = findViewById<View>(R.id.accountBenefitsInstallButtonNumbers)!!
val Activity.accountBenefitsInstallButtonAudio: View get() = findViewById<View>(R.id.accountBenefitsInstallButtonAudio)!!
val Activity.accountBenefitsCloseButton: View get() = findViewById<View>(R.id.accountBenefitsCloseButton)!!
