/*
 * Runs the login screen and, on every resume, either restores a saved session or shows the
 * username and password form. A session is restored when the preferences hold "auto" under "auto"
 * and a non-empty "token". If getManagers passes, the user must first pass a fingerprint check
 * bound to an AES key in the Android keystore; otherwise, and below API 23, the session is checked
 * at once. FingerprintHandler reports back through the activity's dialog, imgFinger and
 * proccessAutoLogin, which asks the server whether the token is alive and routes the user by
 * permission. The form's links open dialogs whose buttons are handled by separate click listener
 * classes.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.Manifest.permission
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.text.InputType
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.obvaria.crypto.gcm.RegistrationIntentService
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.putStringPref
import com.obvaria.sbt_integration.utils.showFailToast

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    /**
     * Alias under which generateKey stores the AES key and cipherInit reads it back; both must use
     * this same value.
     */
    private val KEY_NAME = "example_key"
    /**
     * These six nullable fields are filled only on the fingerprint path of checkAutoLogin. cipher
     * is built by cipherInit and wrapped into cryptoObject, which startAuth hands to the
     * framework.
     */
    private var cipher: Cipher? = null
    private var keyStore: KeyStore? = null
    private var keyGenerator: KeyGenerator? = null
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    private var fingerprintManager: FingerprintManager? = null
    private var keyguardManager: KeyguardManager? = null

    /**
     * Whether the password field shows plain text; the eye icon flips it and picks the input type
     * from it. onResume clears the text but leaves this flag and the input type as they were.
     */
    private var passwordVisible: Boolean = false
    /**
     * Assigned only in checkAutoLogin, after showDialogFinger has run, so showDialogFinger must
     * test isInitialized before stopping a previous handler.
     */
    private lateinit var helper: FingerprintHandler
    /**
     * Rebound to the image in the newest fingerprint dialog each time showDialogFinger runs;
     * onAuthenticationSucceeded tints it, so it has to be bound before a scan starts.
     */
    private lateinit var imgFinger: ImageView

    /**
     * Holds only the fingerprint dialog; the other dialogs are locals. FingerprintHandler cancels
     * it on errors, and proccessAutoLogin dismisses it.
     */
    var dialog: Dialog? = null

    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Loaded in onCreate, which the lifecycle runs before onResume, so checkAutoLogin's prefs!!
     * reads an assigned value.
     */
    var prefs: SharedPreferences? = null

    /**
     * Receives the results of one fingerprint scan and drives the activity from them. It keeps the
     * activity to reach its dialog, imgFinger and proccessAutoLogin, and keeps a
     * CancellationSignal so the running scan can be stopped.
     */
    class FingerprintHandler constructor(
        private val appContext: Context,
        private val loginActivity: LoginActivity
    ) : FingerprintManager.AuthenticationCallback() {

        private var cancellationSignal: CancellationSignal? = null

        fun startAuth(
            manager: FingerprintManager,
            cryptoObject: FingerprintManager.CryptoObject
        ) {
            // A fresh signal per call means stopAuth cancels only the latest scan. If
            // USE_FINGERPRINT is not granted, no scan starts and no callback arrives, so the
            // dialog stays open until the user cancels it.
            cancellationSignal = CancellationSignal()
            if (ActivityCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.USE_FINGERPRINT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
        }

        /**
         * Does nothing before the first startAuth. showDialogFinger and the dialog's cancel
         * listener call it to end the scan before a new dialog opens or the form returns.
         */
        fun stopAuth() {
            if (cancellationSignal != null) {
                cancellationSignal!!.cancel()
            }
        }

        /**
         * The cancellation caused by stopAuth is ignored here. Other errors are shown and cancel
         * the dialog, whose cancel listener restores the login form.
         */
        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return
            Toast.makeText(appContext, errString, Toast.LENGTH_LONG).show()
            loginActivity.dialog?.cancel()
        }

        /**
         * Recoverable sensor messages are only shown; the scan keeps running and the dialog stays
         * open.
         */
        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
            Toast.makeText(appContext, "Authentication help\n" + helpString, Toast.LENGTH_LONG)
                .show()
        }

        /**
         * A fingerprint that does not match only shows a toast; the scan continues, so the user
         * can retry without reopening the dialog.
         */
        override fun onAuthenticationFailed() {
            Toast.makeText(
                appContext, appContext.getString(R.string.auth_failed),
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * Tints the dialog's image black as feedback, then checks the saved token with the server.
         * The crypto object in the result is not used further.
         */
        override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
            loginActivity.imgFinger.setColorFilter(
                ContextCompat.getColor(appContext, R.color.black),
                PorterDuff.Mode.SRC_IN
            )
            loginActivity.proccessAutoLogin()
        }

    }

    /**
     * Starts the registration service, wires the form's listeners and loads the preferences.
     * checkAutoLogin is not called here; it runs in onResume, which follows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // This local shadows the activity's applicationContext property, so the service intent and
        // textToVoice receive the activity itself.
        val applicationContext: Context = this
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val intent = Intent(applicationContext, RegistrationIntentService::class.java)
        startService(intent)
        // clicks needs only the layout set above and BuildConfig flags, not prefs, so it can run
        // before prefs is loaded.
        clicks()


        prefs = getSharedPreferences(PREFS_FILENAME, 0)

        // A missing key reads as false, so a fresh install opens the tutorial. This activity stays
        // underneath, and its onResume runs again when the user comes back.
        val isTutComplete = prefs!!.getBoolean("tutorialComplete", false)
        if (!isTutComplete) startActivity(Intent(this, TutorialActivity::class.java))

        val isContrastEnable = prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)

        // Contrast mode recolours only the enter button, by tinting its background drawable.
        if (isContrastEnable) {
            val btnLogin: Button = findViewById(R.id.btnEnter)
            btnLogin.background.setTint(this.getColor(R.color.sbtContrast))
        }

        val isAccessibilityEnable = prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)
        // Announces the screen title aloud when the voice option is on.
        if (isAccessibilityEnable) {
            textToVoice(
                applicationContext,
                "Login"
            )
        }
    }

    /**
     * Reuses the first-login layout as a one-field email form: the repeat-password field is hidden
     * and the password field is relabelled as email. txtPassword and txtEmail look up the same
     * view, as do btnSave and btnSend, so the hint, input type, text and listener all land on
     * those two widgets.
     */
    private fun showDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_first_login)

        val lblTittle: TextView = dialog.findViewById(R.id.lblTittleFirstLogin)
        lblTittle.text = getString(R.string.enter_email_one_time)

        val txtRepeatPassword: EditText = dialog.findViewById(R.id.txtRepeatPasswordFirstLogin)
        txtRepeatPassword.visibility = View.GONE

        val txtPassword: EditText = dialog.findViewById(R.id.txtPasswordFirstLogin)
        txtPassword.hint = getString(R.string.email)

        val btnSave: Button = dialog.findViewById(R.id.btnSaveFirstLogin)
        btnSave.text = getString(R.string.send)

        val txtEmail: EditText = dialog.findViewById(R.id.txtPasswordFirstLogin)
        txtEmail.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        val btnSend: Button = dialog.findViewById(R.id.btnSaveFirstLogin)
        btnSend.setOnClickListener(FirstLoginClickListener(this@LoginActivity, dialog))

        // The animation is set before show so that it applies to the dialog's entry. Layout and
        // transparent background are set after show, so the dialog fills the screen and its layout
        // draws its own background.
        if (dialog.window != null && dialog.window!!.attributes != null) {
            dialog.window!!.attributes.windowAnimations = R.style.DialogUpTheme
        }
        dialog.show()
        dialog.window!!.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    /**
     * Uses the same full-screen setup as showDialog, with the sign-up layout. The layout must
     * contain btnSaveFirstLogin, because the lookup is assigned to a non-null Button.
     */
    private fun showDialogSignUp() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_signup)

        val btnSend: Button = dialog.findViewById(R.id.btnSaveFirstLogin)
        btnSend.setOnClickListener(SignUpDialogClickListener(this@LoginActivity, dialog))

        if (dialog.window != null && dialog.window!!.attributes != null) {
            dialog.window!!.attributes.windowAnimations = R.style.DialogUpTheme
        }
        dialog.show()
        dialog.window!!.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Opened directly from the forgot link, or from the chooser in showDialogUsernameOrPassword.
     */
    private fun showDialogForgotPassword() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_forgot)

        val btnSave: Button = dialog.findViewById(R.id.btnSaveFirstLogin)
        btnSave.setOnClickListener(ForgotPasswordClickListener(this@LoginActivity, dialog))

        if (dialog.window != null && dialog.window!!.attributes != null) {
            dialog.window!!.attributes.windowAnimations = R.style.DialogUpTheme
        }
        dialog.show()
        dialog.window!!.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    private fun showDialogUsernameOrPassword() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.forgot_your))
        val types = arrayOf(
            getString(R.string.password),
            getString(R.string.username)
        )
        // which is the tapped index, so the order of types must match the when branches: 0 is
        // password and 1 is username. A list dialog closes itself on tap before the chosen dialog
        // opens.
        builder.setItems(types) { dialog, which ->
            when (which) {
                0 -> showDialogForgotPassword()
                1 -> showDialogForgotUsername()
            }
        }

        builder.show()
    }

    /**
     * Reached only through the chooser, which clicks shows only when BuildConfig.isForgotUsername
     * is set.
     */
    private fun showDialogForgotUsername() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_forgot_username)

        val btnSave: Button = dialog.findViewById(R.id.btnSaveFirstLogin)
        btnSave.setOnClickListener(ForgotUsernameClickListener(this@LoginActivity, dialog))

        if (dialog.window != null && dialog.window!!.attributes != null) {
            dialog.window!!.attributes.windowAnimations = R.style.DialogUpTheme
        }
        dialog.show()
        dialog.window!!.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Runs on every resume. Missing keys read as the empty string, so a fresh install fails the
     * test, logs out and shows the form.
     */
    private fun checkAutoLogin() {
        if (prefs!!.getString("auto", "") == "auto" && prefs!!.getString("token", "") != "") {
            // Hides the form and shows the progress bar while the saved session is checked.
            showViewsFromLogin(false)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // Below API 23, and whenever getManagers returns false, the token is checked without a
            // fingerprint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getManagers()) {
                    // generateKey runs on every attempt, before cipherInit reads the key under
                    // KEY_NAME. The fingerprint dialog and the scan start only when cipherInit
                    // returns true.
                    generateKey()
                    if (cipherInit()) {
                        // showDialogFinger runs before the new handler is assigned. Its stopAuth
                        // call therefore ends any scan left by the previous handler, and it binds
                        // imgFinger before a success can tint it.
                        showDialogFinger()
                        if (cipher != null) cryptoObject = FingerprintManager.CryptoObject(cipher!!)
                        helper = FingerprintHandler(
                            this,
                            this
                        )
                        // Both values were set on this path; the null checks only guard the !!
                        // unwraps.
                        if (fingerprintManager != null && cryptoObject != null) {
                            helper.startAuth(
                                fingerprintManager!!,
                                cryptoObject!!
                            )
                        }
                    }
                } else {
                    proccessAutoLogin()
                }
            } else {
                proccessAutoLogin()
            }
        } else {
            // Without a usable saved session, logOut runs and the full form is shown.
            logOut(
                this
            )
            showViewsFromLogin(true)
        }
    }

    /**
     * Asks the server through postIsAlive whether the session is still alive and handles the
     * answer asynchronously. On success the returned Login becomes userLogged and its token
     * replaces the stored one. A "vtc_user" goes through validatePermissions toward MapActivity;
     * anyone else goes to HomeActivity in a cleared task, so Back does not return here. A
     * non-successful response only shows the form again, while a network failure also logs out.
     */
    private fun proccessAutoLogin() {
        buildApiClient(this)!!.postIsAlive().enqueue(object : Callback<Login> {
            override fun onResponse(call: Call<Login>?, response: Response<Login>?) {
                if (response != null && response.isSuccessful) {
                    userLogged = response.body()
                    putStringPref(
                        "token",
                        response.body()!!.token,
                        this@LoginActivity
                    )
                    if (userLogged?.permission == "vtc_user") {
                        validatePermissions()
                    } else {
                        startActivity(Intent(this@LoginActivity, HomeActivity::class.java).apply {
                            flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        })
                    }
                } else {
                    showViewsFromLogin(true)
                }
                findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.GONE
            }

            override fun onFailure(call: Call<Login>?, t: Throwable?) {
                findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.GONE
                showViewsFromLogin(true)
                logOut(
                    this@LoginActivity
                )
            }
        })
        // Runs as soon as the request is queued, not when it answers, so the fingerprint dialog
        // closes while the progress bar waits for a callback. dismiss, unlike cancel, does not
        // fire the cancel listener, so the form is not restored early.
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    /**
     * true shows the form, with the one-time-password and sign-up links still subject to their
     * BuildConfig flags. false hides every form control, the forgot link included, while
     * auto-login runs.
     */
    private fun showViewsFromLogin(value: Boolean) {
        if (value) {
            findViewById<EditText>(R.id.txtUsername).visibility = View.VISIBLE
            findViewById<EditText>(R.id.txtPassword).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnEnter).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgEye).visibility = View.VISIBLE

            findViewById<TextView>(R.id.lblGeneratePassword).visibility =
                if (BuildConfig.isOneTimePassword) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.lblSignUp).visibility =
                if (BuildConfig.isSignUp) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.lblForgotPassword).visibility = View.VISIBLE
        } else {
            findViewById<EditText>(R.id.txtUsername).visibility = View.GONE
            findViewById<EditText>(R.id.txtPassword).visibility = View.GONE
            findViewById<Button>(R.id.btnEnter).visibility = View.GONE
            findViewById<ImageView>(R.id.imgEye).visibility = View.GONE

            findViewById<TextView>(R.id.lblGeneratePassword).visibility = View.GONE

            findViewById<TextView>(R.id.lblSignUp).visibility = View.GONE

            findViewById<TextView>(R.id.lblForgotPassword).visibility = View.GONE
        }
    }

    /**
     * Applies the same BuildConfig visibility as showViewsFromLogin, so the links are correct
     * before checkAutoLogin first runs. It then binds each control: the links open their dialogs,
     * the eye icon toggles password visibility and the enter button gets LoginClickListener.
     */
    fun clicks() {
        findViewById<TextView>(R.id.lblGeneratePassword).visibility =
            if (BuildConfig.isOneTimePassword) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.lblSignUp).visibility =
            if (BuildConfig.isSignUp) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.lblGeneratePassword).setOnClickListener {
            showDialog()
        }

        findViewById<TextView>(R.id.lblSignUp).setOnClickListener {
            showDialogSignUp()
        }

        findViewById<TextView>(R.id.lblForgotPassword).setOnClickListener {
            // When username recovery is enabled, the user first chooses what was forgotten;
            // otherwise the password dialog opens at once.
            if (BuildConfig.isForgotUsername)
                showDialogUsernameOrPassword()
            else
                showDialogForgotPassword()
        }

        findViewById<ImageView>(R.id.imgEye).setOnClickListener {
            if (!passwordVisible) {
                passwordVisible = true
                // When the password is shown, the visible variation is set with TYPE_CLASS_TEXT.
                // The hidden branch restores both flags together.
                findViewById<EditText>(R.id.txtPassword).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                passwordVisible = false
                findViewById<EditText>(R.id.txtPassword).inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
        }

        findViewById<Button>(R.id.btnEnter).setOnClickListener(
            LoginClickListener(
                this@LoginActivity
            )
        )
    }

    /**
     * Opens MapActivity in a cleared task when storage write access is already granted. Otherwise
     * it asks for that access with request code 1, and onRequestPermissionsResult continues from
     * there.
     */
    internal fun validatePermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startActivity(Intent(this, MapActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Handles only request code 1 from validatePermissions. Empty results, which an
        // interrupted request produces, count as denied, so the map opens only when the single
        // requested permission was granted.
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(Intent(
                        this,
                        MapActivity::class.java
                    ).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }, 1)
                } else {

                    // On denial only a toast is shown and no activity starts; the user stays on
                    // this screen.
                    val message =
                        "You must accept the permission to enter in SchoolBusTracker@"
                    showFailToast(this, message)
                }
            }
        }
    }

    /**
     * Replaces any previous fingerprint dialog and stops its handler's scan before building a new
     * dialog. The Cancel button, a back press and error callbacks all cancel the dialog, and its
     * cancel listener stops the scan, hides the progress bar and restores the form.
     */
    private fun showDialogFinger() {
        dialog?.dismiss()
        if (::helper.isInitialized) helper.stopAuth()
        dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.dialog_fingerprint)

        imgFinger = dialog!!.findViewById(R.id.imgFinger)

        // The lookup is nullable, so a layout without this button simply gets no cancel handler.
        val btnCancel: Button? = dialog!!.findViewById(R.id.btnCancelFinger)
        btnCancel?.setOnClickListener {
            dialog?.cancel()
        }

        if (dialog!!.window != null && dialog!!.window!!.attributes != null) {
            dialog!!.window!!.attributes.windowAnimations = R.style.DialogUpTheme
        }

        if (dialog != null && !dialog!!.isShowing) {
            dialog!!.show()
        }

        dialog!!.setOnCancelListener {
            // helper is read when the dialog is cancelled, by which time checkAutoLogin has
            // assigned the handler for this dialog.
            helper.stopAuth()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            showViewsFromLogin(true)
        }

        dialog!!.window!!.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Inicializa keyguardManager para comprobar si hay bloqueo de pantalla
     * y/o fingerprintManager para poder comprobar huellas registradas y escanear.
     * Ambos managers sólo pueden ser obtenidos si la SDK es >= 23 (Marshmallow)
     */
    private fun getManagers(): Boolean {
        // Each false result sends checkAutoLogin to proccessAutoLogin without a fingerprint. true
        // needs the service, a secure lock screen, the USE_FINGERPRINT permission and an enrolled
        // fingerprint.
        val fpManager: FingerprintManager?
        if (getSystemService(Context.FINGERPRINT_SERVICE) == null) {
            return false
        }

        keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        fpManager =
            getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        fingerprintManager = fpManager

        // Comprobación de seguridad -0.-
        if (keyguardManager?.isKeyguardSecure == false) {
            // The key that generateKey creates requires user authentication, which needs a secure
            // lock screen, so without one the fingerprint path is skipped.
            return false
        }

        if (ActivityCompat.checkSelfPermission(
                this,
                permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // A missing permission is reported with a toast before the fingerprint path is
            // skipped.
            val message = getString(R.string.permission_fingerprint)
            showFailToast(this, message)
            return false
        }

        // The manager is non-null here because the service was found above, so the result is
        // whether any fingerprint is enrolled.
        return if (fingerprintManager?.hasEnrolledFingerprints() == false) {
            false
        } else true
    }

    /**
     * Crea las claves a guardar en el KeyStore.
     *
     * Esta función crea una clave AES en el proveedor, 'AndroidKeyStore'.
     * Ésta clave solo será usada mientras la pantalla de bloqueo del dispositivo exista,
     * y sus huellas registradas no cambien. Si se cumple una de esas condiciones
     * o ambas, la clave pasará a ser inválida.
     */
    private fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        keyGenerator = try {
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }


        try {
            // The AndroidKeyStore instance must be loaded before use; null means there is no
            // stream or password to pass.
            keyStore?.load(null)

            // Se establece la clave para poder ser usada solo si está presente la huella
            // actual del dispositivo.
            keyGenerator?.init(
                KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )
            // The CBC mode and PKCS7 padding fixed here must match the transformation that
            // cipherInit requests, or the key is rejected when the cipher is initialised.
            keyGenerator?.generateKey()
        } catch (exc: NoSuchAlgorithmException) {
            throw RuntimeException(exc)
        } catch (exc: InvalidAlgorithmParameterException) {
            throw RuntimeException(exc)
        } catch (exc: CertificateException) {
            throw RuntimeException(exc)
        } catch (exc: IOException) {
            throw RuntimeException(exc)
        }
    }

    /**
     * Crea un objeto Cifrador que hará uso de nuestra clave generada en el KeyStore.
     */
    private fun cipherInit(): Boolean {
        try {
            // Builds the AES/CBC/PKCS7Padding transformation from the same constants generateKey
            // used for the key.
            cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        try {
            // The keystore is loaded again because this method reads the key on its own. A key
            // must exist under KEY_NAME for the cast to SecretKey to succeed.
            keyStore?.load(null)
            val key = keyStore?.getKey(KEY_NAME, null) as SecretKey
            cipher?.init(Cipher.ENCRYPT_MODE, key)
            return true
        } catch (e: KeyPermanentlyInvalidatedException) {
            // An invalidated key returns false, and checkAutoLogin then shows no fingerprint
            // dialog; every other failure is rethrown unchecked.
            return false
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }
    }

    override fun onResume() {
        super.onResume()
        // checkAutoLogin runs on every return to this screen, including after the tutorial. The
        // fields are emptied afterwards, so text typed earlier does not remain.
        checkAutoLogin()
        findViewById<EditText>(R.id.txtUsername).setText("")
        findViewById<EditText>(R.id.txtPassword).setText("")
        findViewById<EditText>(R.id.txtUsername).clearFocus()
        findViewById<EditText>(R.id.txtPassword).clearFocus()
    }

}
