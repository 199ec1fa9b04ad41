/*
 * Stands in for the kotlin-android-extensions plugin (gone from Kotlin 2.x), which generated this package from
 * res/layout/magic_link_layout.xml: one property per view id, looked up in the fragment's view. As with the plugin,
 * a property is null (a platform type) once the fragment has no view.
 */
package kotlinx.android.synthetic.main.magic_link_layout

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.evlaro.android.R

// Class.cast keeps the platform type of the lookup, so callers may test the view against null as they did.
private inline fun <reified T : View> Fragment.find(id: Int) = T::class.java.cast(view?.findViewById<View>(id))

/**
 * Every access to one of these properties runs findViewById on the fragment's view again. The
 * plugin's properties, read inside a Fragment subclass, keep the views they find in a per-fragment
 * cache and clear that cache in onDestroyView. So reading a property repeatedly costs a fresh
 * search each time in this stub.
 */
val Fragment.checkmark_row1 get() = find<ImageView>(R.id.checkmark_row1)
val Fragment.checkmark_row2 get() = find<ImageView>(R.id.checkmark_row2)
val Fragment.checkmark_row3 get() = find<ImageView>(R.id.checkmark_row3)
val Fragment.checkmark_row4 get() = find<ImageView>(R.id.checkmark_row4)
val Fragment.instructions_row1 get() = find<TextView>(R.id.instructions_row1)
val Fragment.instructions_row2 get() = find<TextView>(R.id.instructions_row2)
val Fragment.instructions_row3 get() = find<TextView>(R.id.instructions_row3)
val Fragment.instructions_row4 get() = find<TextView>(R.id.instructions_row4)
val Fragment.magic_link_back get() = find<ImageView>(R.id.magic_link_back)
val Fragment.magic_link_close get() = find<ImageView>(R.id.magic_link_close)
val Fragment.magic_link_dummy_input_container get() = find<LinearLayout>(R.id.magic_link_dummy_input_container)
val Fragment.magic_link_dummy_input_text get() = find<TextView>(R.id.magic_link_dummy_input_text)
val Fragment.magic_link_dummy_line get() = find<View>(R.id.magic_link_dummy_line)
val Fragment.magic_link_email_container get() = find<LinearLayout>(R.id.magic_link_email_container)
val Fragment.magic_link_email_edit_text get() = find<EditText>(R.id.magic_link_email_edit_text)
val Fragment.magic_link_email_line get() = find<View>(R.id.magic_link_email_line)
val Fragment.magic_link_error get() = find<TextView>(R.id.magic_link_error)
val Fragment.magic_link_facebook get() = find<LinearLayout>(R.id.magic_link_facebook)
val Fragment.magic_link_google get() = find<LinearLayout>(R.id.magic_link_google)
val Fragment.magic_link_footer_container get() = find<LinearLayout>(R.id.magic_link_footer_container)
val Fragment.magic_link_footer_left_container get() = find<LinearLayout>(R.id.magic_link_footer_left_container)
val Fragment.magic_link_header_container get() = find<LinearLayout>(R.id.magic_link_header_container)
val Fragment.magic_link_icon get() = find<ImageView>(R.id.magic_link_icon)
val Fragment.magic_link_inputted_email get() = find<TextView>(R.id.magic_link_inputted_email)
val Fragment.magic_link_invalid_pin_message get() = find<TextView>(R.id.magic_link_invalid_pin_message)
val Fragment.magic_link_invalid_pin_resend get() = find<TextView>(R.id.magic_link_invalid_pin_resend)
val Fragment.magic_link_login_type_toggle get() = find<TextView>(R.id.magic_link_login_type_toggle)
val Fragment.magic_link_next get() = find<TextView>(R.id.magic_link_next)
val Fragment.magic_link_onboarding_terms get() = find<TextView>(R.id.magic_link_onboarding_terms)
val Fragment.magic_link_option_container get() = find<LinearLayout>(R.id.magic_link_option_container)
val Fragment.magic_link_or get() = find<TextView>(R.id.magic_link_or)
val Fragment.magic_link_password_container get() = find<LinearLayout>(R.id.magic_link_password_container)
val Fragment.magic_link_password_edit_text get() = find<EditText>(R.id.magic_link_password_edit_text)
val Fragment.magic_link_password_line get() = find<View>(R.id.magic_link_password_line)
val Fragment.magic_link_password_requirements get() = find<LinearLayout>(R.id.magic_link_password_requirements)
val Fragment.magic_link_pin_container get() = find<LinearLayout>(R.id.magic_link_pin_container)
val Fragment.magic_link_pin_edit_text_1 get() = find<EditText>(R.id.magic_link_pin_edit_text_1)
val Fragment.magic_link_pin_edit_text_2 get() = find<EditText>(R.id.magic_link_pin_edit_text_2)
val Fragment.magic_link_pin_edit_text_3 get() = find<EditText>(R.id.magic_link_pin_edit_text_3)
val Fragment.magic_link_pin_edit_text_4 get() = find<EditText>(R.id.magic_link_pin_edit_text_4)
val Fragment.magic_link_pin_edit_text_5 get() = find<EditText>(R.id.magic_link_pin_edit_text_5)
val Fragment.magic_link_pin_edit_text_6 get() = find<EditText>(R.id.magic_link_pin_edit_text_6)
val Fragment.magic_link_pin_line_1 get() = find<View>(R.id.magic_link_pin_line_1)
val Fragment.magic_link_pin_line_2 get() = find<View>(R.id.magic_link_pin_line_2)
val Fragment.magic_link_pin_line_3 get() = find<View>(R.id.magic_link_pin_line_3)
val Fragment.magic_link_pin_line_4 get() = find<View>(R.id.magic_link_pin_line_4)
val Fragment.magic_link_pin_line_5 get() = find<View>(R.id.magic_link_pin_line_5)
val Fragment.magic_link_pin_line_6 get() = find<View>(R.id.magic_link_pin_line_6)
val Fragment.magic_link_resend get() = find<TextView>(R.id.magic_link_resend)
val Fragment.magic_link_resent_timer get() = find<TextView>(R.id.magic_link_resent_timer)
val Fragment.magic_link_scroll_view get() = find<ScrollView>(R.id.magic_link_scroll_view)
val Fragment.magic_link_show_hide_password get() = find<TextView>(R.id.magic_link_show_hide_password)
val Fragment.magic_link_terms get() = find<TextView>(R.id.magic_link_terms)
val Fragment.magic_link_text_selector get() = find<TextView>(R.id.magic_link_text_selector)
val Fragment.magic_link_text_selector_container get() = find<LinearLayout>(R.id.magic_link_text_selector_container)
val Fragment.magic_link_text_selector_message get() = find<TextView>(R.id.magic_link_text_selector_message)
val Fragment.magic_link_title get() = find<TextView>(R.id.magic_link_title)
