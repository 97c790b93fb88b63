@file:JvmName("FragmentLogin")

package kotlinx.android.synthetic.main.fragment_login

import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.TextView
import com.telvoto.telvoto.merchant.R
import com.telvoto.telvoto.merchant.view.account.AccountInputView

// Views of layout/fragment_login, as the retired kotlin-android-extensions plugin made them (only the ids used).
val Fragment.phoneNumber: AccountInputView get() = view!!.findViewById(R.id.phoneNumber)
val Fragment.password: AccountInputView get() = view!!.findViewById(R.id.password)
val Fragment.login: Button get() = view!!.findViewById(R.id.login)
val Fragment.forgetPassword: TextView get() = view!!.findViewById(R.id.forgetPassword)
