package np.com.softwel.mims_csm

import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import java.util.regex.Pattern

/**
 * Form checks for views. Each check clears the view's old error, sets REQUIRED_MSG or the given
 * message on failure, and returns false to stop submission.
 */
object Validation {

    private val REQUIRED_MSG = "Required"
    private val NAME_MSG = "Alphabets Only"

    // regular expression for alphabets and space
    private val NAME_REGEX = "^[a-zA-Z ]+\$"

    fun getCheckedRadioButtonId(radiogrp: RadioGroup): Boolean {
        // -1 means no button in the group is checked.
        return if (radiogrp.checkedRadioButtonId != -1) {
            true
        } else {
            false
        }
    }

    // method which validates EditText for alphabets and space
    fun isName(editText: EditText, required: Boolean): Boolean {
        return isValid(editText, NAME_REGEX, NAME_MSG, required)
    }

    fun checkValidSelectedItem(spinner: Spinner, item_name: String, message: String): Boolean {
        // trim drops spaces and control characters. A match with item_name is treated as not
        // chosen and returns false.
        if (spinner.selectedItem.toString().trim { it <= ' ' } == item_name) {
            // to clear the existing error message
            val text_error = spinner.selectedView as TextView
            text_error.error = ""
            spinner.requestFocus()
            spinner.parent.requestChildFocus(spinner, spinner)
            // An empty message shows no Snackbar; the same rule holds in every check below.
            if (message != "") {
                Snackbar.make(spinner, message, Snackbar.LENGTH_SHORT).show()
            }
            return false
        } else {
            return true
        }

    }

    // method which validates EditText for specified regulat expression
    fun isValid(editText: EditText, regex: String?, errMsg: String?, required: Boolean): Boolean {
        val text = editText.text.toString().trim { it <= ' ' }
        // clearing the error, if it was previously set by some other values
        editText.error = null

        // text required and editText is blank, so return false
        if (required && !hasText(editText, "")) {
            return false
        }

        // pattern doesn't match so returning false
        if (required && !Pattern.matches(regex, text)) {
            editText.error = errMsg
            return false
        }

        return true
    }


    fun hasTextInTv(textView: TextView, message: String): Boolean {
        val text = textView.text.toString().trim { it <= ' ' }
        // clearing the error, if it was previously set by some other values
        textView.error = null

        // text required and textView is blank, so return false
        if (text.length <= 0) {
            textView.error = REQUIRED_MSG
            textView.requestFocus()
            textView.parent.requestChildFocus(textView, textView)
            if (message != "") {
                Snackbar.make(textView, message, Snackbar.LENGTH_SHORT).show()
            }
            return false
        }
        return true
    }

    // method which checks if the EditText is empty
    fun hasText(editText: EditText, message: String): Boolean {
        val text = editText.text.toString().trim { it <= ' ' }
        // clearing the error, if it was previously set by some other values
        editText.error = null

        // text required and editText is blank, so return false
        if (text.isEmpty()) {
            editText.error = REQUIRED_MSG
            editText.requestFocus()
            editText.parent.requestChildFocus(editText, editText)
            if (message != "") {
                Snackbar.make(editText, message, Snackbar.LENGTH_SHORT).show()
            }
            return false
        }
        return true
    }

    // method which checks if the EditText is empty or zero
    fun hasTextAndNonZero(editText: EditText, message: String): Boolean {
        val text = editText.text.toString().trim { it <= ' ' }
        // clearing the error, if it was previously set by some other values
        editText.error = null

        // text required and editText is blank, so return false
        if (text.isEmpty()) {
            editText.error = REQUIRED_MSG
            editText.requestFocus()
            editText.parent.requestChildFocus(editText, editText)
            if (message != "") {
                Snackbar.make(editText, message, Snackbar.LENGTH_SHORT).show()
            }
            return false
        }
        // value is zero or no number (such as "." or "-"), so return false
        if ((text.toDoubleOrNull() ?: 0.0) == 0.0) {
            editText.error = REQUIRED_MSG
            editText.requestFocus()
            editText.parent.requestChildFocus(editText, editText)
            if (message != "") {
                Snackbar.make(editText, message, Snackbar.LENGTH_SHORT).show()
            }
            return false
        }
        return true
    }

    fun hasTextRoadCode(editText: EditText): Boolean {
        val text = editText.text.toString().trim { it <= ' ' }
        // clearing the error, if it was previously set by some other values
        editText.error = null

        // text required and editText is required length.
        if (text.isEmpty() || text.length < 7 || text.length > 7) {
            editText.error = REQUIRED_MSG
            return false
        }

        return true
    }


    // function to validate edittext
    fun hasDate(editText: EditText): Boolean {
        // Checks only that something is entered, not the date format.
        val text = editText.text.toString().trim { it <= ' ' }
        // clearing the error, if it was previously set by some other values
        editText.error = null

        // text required and editText is blank, so return false
        if (text.isEmpty()) {
            editText.error = REQUIRED_MSG
            editText.requestFocus()
            editText.parent.requestChildFocus(editText, editText)
            return false
        }
        return true
    }

    fun getSelectedItemPosition(spinner: Spinner): Boolean {
        // Position 0 counts as no selection.
        if (spinner.selectedItemPosition != 0) {
            return true
        } else {
            return false
        }
    }

    fun isChecked(checkbox: CheckBox): Boolean {
        // clearing the error, if it was previously set by some other values
        if (checkbox.isChecked) {
            checkbox.error = null
        }
        // not checked so returning false
        return if (!checkbox.isChecked) {
            // An unchecked box gets the error and returns false. A checked box has its error
            // cleared.
            checkbox.error = REQUIRED_MSG
            false
        } else {
            true
        }
    }
}
