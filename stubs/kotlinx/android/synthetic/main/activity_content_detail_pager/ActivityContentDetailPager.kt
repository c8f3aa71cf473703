// Stands in for the view accessors that the old Kotlin Android Extensions plugin generated from
// layout/activity_content_detail_pager.xml: one property a view id that the Kotlin code uses.
package kotlinx.android.synthetic.main.activity_content_detail_pager

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.quanetia.trainchinese.library.R

/**
 * Looks the view up on each access, where the plugin cached it.
 */
val Activity.detailDiscussionsButton: Button get() = findViewById<Button>(R.id.detailDiscussionsButton)!!
val Activity.contentDetailPager: ViewPager get() = findViewById<ViewPager>(R.id.contentDetailPager)!!
val Activity.detailIndexTextView: TextView get() = findViewById<TextView>(R.id.detailIndexTextView)!!
