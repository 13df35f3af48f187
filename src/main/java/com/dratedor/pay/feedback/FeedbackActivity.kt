/*
 * Shows a feedback form and sends the picked type and typed text, together with the user id and
 * name, through DrateDorPay.requester on the IO dispatcher. The answer is handled back on the main
 * thread. Code 200 shows the sent toast and closes the screen. Any other code shows the server's
 * message and leaves the form open for another try.
 */
package com.dratedor.pay.feedback

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dratedor.pay.DrateDorPay
import com.dratedor.pay.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 用户反馈: a feedback type, its content and a submit button. The user ids come from the extras
 * userId and userName that DrateDorPay.feedback puts.
 */
class FeedbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.com_dratedor_pay_activity_feedback)

        // getStringExtra gives null for an absent extra, and that null is passed on to the request
        // unchanged.
        val userId = intent.getStringExtra("userId")
        val userName = intent.getStringExtra("userName")
        val types = findViewById<RadioGroup>(R.id.rg_type)
        val content = findViewById<EditText>(R.id.et_content)
        val submit = findViewById<Button>(R.id.btn_submit)

        submit.setOnClickListener {
            // 1 payment problem, 2 other
            val type = if (types.checkedRadioButtonId == R.id.rb_other) 2 else 1
            val text = content.text.toString()
            MainScope().launch(Dispatchers.IO) {
                val response = DrateDorPay.requester.feedback(type, text, userId, userName)
                withContext(Dispatchers.Main) {
                    if (response.code == 200) {
                        Toast.makeText(this@FeedbackActivity, R.string.com_dratedor_pay_feedback_sent, Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        // A null message gives an empty toast rather than a crash.
                        Toast.makeText(this@FeedbackActivity, response.msg ?: "", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
