/*
 * The activity hosts the Flutter UI and serves Dart requests on a MethodChannel named "flutter".
 * Each call is dispatched by its method name to one of these services: salted Base64 decoding
 * through Base64Util, DrateDorPay setup, checkout and its feedback screen, or a device identifier
 * from DeviceUuidFactory. Replies go back through the call's result object, either directly or,
 * for payments, from DrateDorPay's callback. The string arguments Dart sends are read by key and
 * are either passed to DrateDorPay unchanged or mapped into its request beans.
 */
package com.gallatia.outseamh.yn

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.dratedor.pay.DrateDorPay
import com.dratedor.pay.bean.OrderRequest
import com.dratedor.pay.bean.Payment
import com.dratedor.pay.bean.Product
import com.dratedor.pay.bean.User
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

class MainActivity: FlutterFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The device's ANDROID_ID is written to standard output each time the activity is created.
        print("===========================" + getAndroidId(this))
    }

    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)
    }


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        //获取到原生方法通道
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter")
        // Each Dart invokeMethod on this channel enters here. A method name not listed below gets
        // res.error with a fixed code and message.
        channel.setMethodCallHandler({ call, res ->
            when(call.method) {
                //base64解码
                "base64" -> {
                    //从flutter回到原生的参数
                    val content: String? = call.argument("content")
                    // The salt literal is identical to Base64Util.mSalt, so the result matches
                    // decodeSaltToString apart from the extra debug print. A missing content
                    // argument replies null.
                    res.success(content?.let { Base64Util.decodeToString(it,
                        "VeERTbXBpTWpWdFNXcHdkV1JYZUhObVUzZzNTVzVTTldOSFZXbFBha2x6U1cxc2FtS") })//回发flutter
                }
                //发起支付
                "newPay" -> {
                    // The order, subject and money arguments are unwrapped with !!, so a missing
                    // one throws here, and this branch has no try block around it.
                    val order: String = call.argument("order")!!
                    val payType: String? = call.argument("payType")
                    val subject: String = call.argument("subject")!!
                    val money: String = call.argument("money")!!
                    val userId: String? = call.argument("userId")
                    val userName: String? = call.argument("userName")
                    val detail: String? = call.argument("detail")
                    val currency: String? = call.argument("currency")
                    var pay: String = ""
                    // Only PayPal, GooglePay and Payssion are passed through as given. Any other
                    // value, including a missing payType, selects PayerMax.
                    when (payType) {
                        "PayPal" -> {
                            pay = "PayPal"
                        }
                        "GooglePay" -> {
                            pay = "GooglePay"
                        }
                        "Payssion" -> {
                            pay = "Payssion"
                        }
                        else -> {
                            pay = "PayerMax"
                        }
                    }
                    val payment = Payment(pay, detail)
                    val product = Product(subject, money, currency = currency)
                    val user = User(userId, userName)
                    val orderRequest = OrderRequest(order, payment, product, user)
                    // The reply is sent from DrateDorPay's callback, so Dart gets its answer only
                    // when the payment flow calls back, with the callback value serialized to JSON
                    // by Gson.
                    DrateDorPay.pay(this, orderRequest, { res.success(Gson().toJson(it)) })
                }
                //跳转客服页面
                "feedback" -> {
                    // Any exception while reading the arguments or opening feedback is reported to
                    // Dart as the string "fail", not as a channel error.
                    try {
                        val userId: String? = call.argument("userId")
                        val userName: String? = call.argument("userName")
                        DrateDorPay.feedback(this, userId, userName)
                        res.success("success")//回发flutter
                    } catch (e: Exception) {
                        res.success("fail")//回发flutter
                    }
                }
                //拿到设备id
                "uuidString" -> {
                    // The reply is the string form of the uuid that DeviceUuidFactory provides for
                    // this activity.
                    res.success(DeviceUuidFactory(this).uuid.toString())//回发flutter
                }
                //支付初始化
                "initPay" -> {
                    try {
                        // All four arguments are unwrapped with !!, so a missing one throws and is
                        // caught below, giving "fail". The value under the key "name" becomes the
                        // third argument of DrateDorPay.init.
                        val appId: String = call.argument("id")!!
                        val iv: String = call.argument("name")!!
                        val key: String = call.argument("key")!!
                        val env: String = call.argument("env")!!
                        DrateDorPay.init(this, appId, iv, key, env)
                        res.success("success")//回发flutter
                    } catch (e: Exception) {
                        res.success("fail")//回发flutter
                    }
                }
                else -> res.error("error_code", "error_message", null)
            }
        })
    }

    /**
     * A Base64 SHA-1 digest of each signing certificate of this package is logged at info level
     * under the tag "KeyHash:".
     */
    private fun getKeyHash() {
        try {
            //9.0及以上读取签名证书信息，低于9.0读取旧版签名
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo.apkContentsSigners
            } else {
                packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNATURES
                ).signatures
            }
            for (signature in signatures) {
                // "SHA" selects SHA-1. Base64.DEFAULT adds a line break, so each logged hash ends
                // with a newline.
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val keyhash = String(Base64.encode(md.digest(), Base64.DEFAULT))
                Log.i("KeyHash:", keyhash)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

}
