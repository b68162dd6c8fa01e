/*
 * Drives the sign-in screen end to end under Robolectric, checking the server's store held by
 * AppDriver for tokens, mails and accounts. Each test starts from a launch or from AppDriver's
 * sign-in helpers, then acts on views or dialogs. Background results are awaited with
 * AppDriver.waitFor and show up as toasts, started activities or store changes. Tests that change
 * a password run inside keepingPassword, which puts the seeded hash back. Mail checks count the
 * outbox first, so only later mails match. The fingerprint test registers FakeAndroidKeyStore as a
 * security provider for its own run and removes it in a finally block.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest.permission.USE_FINGERPRINT
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.app.KeyguardManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.fingerprint.FingerprintManager
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.AppTestRunner
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.StartApp
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.utils.userLogged
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import stubs.server.Store

@RunWith(AppTestRunner::class)
class SignInTest {
    /**
     * A getter, so each read asks AppDriver.server for its store afresh instead of keeping one
     * from construction.
     */
    private val store: Store get() = AppDriver.server.store()

    @Test
    fun aParentSignsInAndReachesHome() {
        val home = AppDriver.home("parent")
        assertTrue(home is HomeActivity)
        // userLogged is the signed-in user held in memory. Its permission string tells the account
        // kinds apart: "user" here and "vtc_user" in the bus map test.
        assertEquals("user", userLogged!!.permission)
    }

    @Test
    fun aWrongPasswordShowsLoginNotCorrect() {
        val login = AppDriver.signIn("parent", "wrong")
        // The toast comes from background work, so waitFor is given lastToast and returns once
        // there is a toast to compare.
        assertEquals(login.getString(R.string.login_not_correct), AppDriver.waitFor { AppDriver.lastToast() })
    }

    @Test
    fun aVtcUserReachesTheBusMapOnceItsPermissionIsGranted() {
        val login = AppDriver.signIn("vtc")
        // Waits until the login screen has asked for a permission; the shadow records the request
        // instead of showing a system prompt.
        val asked = AppDriver.waitFor { shadowOf(login).lastRequestedPermission }
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        shadowOf(login.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Granting on the shadow application does not call the activity back, so the result is
        // delivered by hand with the recorded request code and names; after that the screen moves
        // on to MapActivity.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertTrue(AppDriver.next(login) is MapActivity)
        assertEquals("vtc_user", userLogged!!.permission)
    }

    @Test
    fun rememberMeSignsInByItselfOnTheNextStart() {
        // rememberedSession leaves only the stored token behind, so reaching home here shows that
        // the launch signed in with that token.
        val token = rememberedSession()
        val login = StartApp.launch()
        assertTrue(AppDriver.next(login) is HomeActivity)
        assertEquals(token, userLogged!!.token)
        // After the automatic sign-in the same token is still among the store's tokens. The store
        // is locked for the read.
        assertTrue(synchronized(store) { store.tokens.containsKey(token) })
    }

    @Test
    fun rememberMeAsksForTheFingerprintWhereTheDeviceOffersOne() {
        val token = rememberedSession()
        val app = RuntimeEnvironment.getApplication()
        // The fingerprint path is set up on the shadows before launch: a secure lock screen, one
        // enrolled fingerprint and the USE_FINGERPRINT permission.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        val prints: ShadowFingerprintManager = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        prints.setDefaultFingerprints(1)
        shadowOf(app).grantPermissions(USE_FINGERPRINT)
        // Registers FakeAndroidKeyStore under the name AndroidKeyStore, so key store and AES key
        // generator lookups that name that provider resolve to it. The finally block removes it by
        // name, so later tests run without it.
        Security.addProvider(FakeAndroidKeyStore)
        try {
            val login = StartApp.launch()
            // With a remembered token and fingerprint support, the launch shows the fingerprint
            // dialog at once, and the enter button is hidden behind it.
            val prompt = ShadowDialog.getLatestDialog()
            assertTrue(prompt.isShowing)
            assertNotNull(prompt.findViewById(R.id.imgFinger))
            assertEquals(View.GONE, login.findViewById<View>(R.id.btnEnter).visibility)
            // A failed read leaves the prompt open and shows auth_failed. The success that follows
            // finishes the sign-in with the remembered token and closes the prompt.
            prints.authenticationFails()
            assertEquals(login.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast())
            prints.authenticationSucceeds()
            assertTrue(AppDriver.next(login) is HomeActivity)
            assertFalse(prompt.isShowing)
            assertEquals(token, userLogged!!.token)
        } finally {
            Security.removeProvider(FakeAndroidKeyStore.name)
        }
    }

    /**
     * keepingPassword puts back newparent's seeded hash afterwards, since this flow gives the
     * account a mailed password.
     */
    @Test
    fun aOneTimePasswordIsMailedAndSignsIn() = keepingPassword("newparent") {
        val login = launch()
        login.findViewById<View>(R.id.lblGeneratePassword).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val email = dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin)
        email.setText("newparent")
        dialog.findViewById<View>(R.id.btnSaveFirstLogin).performClick()
        // The bare username "newparent" is refused as an email with the invalid_email toast.
        assertEquals(login.getString(R.string.invalid_email), AppDriver.lastToast())
        // Counting the outbox only now makes mailTo skip every earlier mail, including any sent to
        // the same address before this point.
        val sent = store.outbox.size
        email.setText("newparent@mail.example")
        dialog.findViewById<View>(R.id.btnSaveFirstLogin).performClick()
        // The mail text carries the password after the marker "Password: ". If the marker is
        // missing, substringAfter returns the whole text.
        val password = mailTo("newparent@mail.example", sent).substringAfter("Password: ")
        // The block yields null while the dialog shows, so the wait ends once the dialog has been
        // dismissed.
        AppDriver.waitFor { if (dialog.isShowing) null else true }
        assertEquals(login.getString(R.string.password_success), AppDriver.lastToast())
        assertTrue(AppDriver.next(AppDriver.signIn("newparent", password)) is HomeActivity)
    }

    /**
     * keepingPassword restores student's seeded hash after the job, also when an assertion fails.
     */
    @Test
    fun forgotPasswordMailsACodeThenTheNewPasswordSignsIn() = keepingPassword("student") {
        val login = launch()
        login.findViewById<View>(R.id.lblForgotPassword).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val sent = store.outbox.size
        dialog.findViewById<EditText>(R.id.txtEmail).setText("student")
        dialog.findViewById<View>(R.id.btnSaveFirstLogin).performClick()
        val code = mailTo("student@mail.example", sent)
        val txtCode = dialog.findViewById<EditText>(R.id.txtCode)
        // The code field becomes visible only after the request has been handled; the block yields
        // null until then.
        AppDriver.waitFor { if (txtCode.visibility == View.VISIBLE) true else null }
        txtCode.setText(code)
        dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).setText("new-student")
        // The repeat differs by one letter, so the save is refused with not_equal_password. The
        // second save, with matching fields, completes the change.
        dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).setText("new-studen")
        dialog.findViewById<View>(R.id.btnSaveFirstLogin).performClick()
        assertEquals(login.getString(R.string.not_equal_password), AppDriver.lastToast())
        dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).setText("new-student")
        dialog.findViewById<View>(R.id.btnSaveFirstLogin).performClick()
        AppDriver.waitFor { if (dialog.isShowing) null else true }
        assertEquals(login.getString(R.string.password_changed), AppDriver.lastToast())
        // The store keeps the SHA-1 of the password, so the new password is checked by hashing it
        // with the store's own helper.
        assertEquals(Store.sha1("new-student"), store.find("accounts", "username", "student")["passwordSha1"].asString)
        assertTrue(AppDriver.next(AppDriver.signIn("student", "new-student")) is HomeActivity)
    }

    @Test
    fun forgotUsernameMailsTheUsername() {
        val login = launch()
        // dialogOf inflates the layout and shows it, and the save button is then given
        // ForgotUsernameClickListener directly before the click.
        val dialog = dialogOf(login, R.layout.dialog_forgot_username)
        val sent = store.outbox.size
        dialog.findViewById<EditText>(R.id.txtEmail).setText("teacher@mail.example")
        dialog.findViewById<View>(R.id.btnSaveFirstLogin).apply { setOnClickListener(ForgotUsernameClickListener(login, dialog)) }.performClick()
        // The mail to teacher's address carries just the username as its text.
        assertEquals("teacher", mailTo("teacher@mail.example", sent))
        AppDriver.waitFor { if (dialog.isShowing) null else true }
        assertEquals(login.getString(R.string.username_sent), AppDriver.lastToast())
    }

    @Test
    fun signUpMailsACodeAndCreatesAnAccountThatSignsIn() {
        val login = launch()
        val dialog = dialogOf(login, R.layout.dialog_signup)
        // The same button is clicked twice. The first click, with the form filled, mails a code
        // and shows the code field. The second click, with the code entered, creates the account.
        val button = dialog.findViewById<View>(R.id.btnSaveFirstLogin).apply { setOnClickListener(SignUpDialogClickListener(login, dialog)) }
        val sent = store.outbox.size
        dialog.findViewById<EditText>(R.id.txtName).setText("Newcomer")
        dialog.findViewById<EditText>(R.id.txtEmail).setText("newcomer@mail.example")
        dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).setText("pass-newcomer")
        dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).setText("pass-newcomer")
        button.performClick()
        val code = mailTo("newcomer@mail.example", sent)
        val txtCode = dialog.findViewById<EditText>(R.id.txtCode)
        AppDriver.waitFor { if (txtCode.visibility == View.VISIBLE) true else null }
        txtCode.setText(code)
        button.performClick()
        AppDriver.waitFor { if (dialog.isShowing) null else true }
        assertEquals(login.getString(R.string.account_created), AppDriver.lastToast())
        // The new account's username is the email it signed up with, and its name is the value
        // typed into txtName.
        assertEquals("Newcomer", store.find("accounts", "username", "newcomer@mail.example")["name"].asString)
        assertTrue(AppDriver.next(AppDriver.signIn("newcomer@mail.example", "pass-newcomer")) is HomeActivity)
    }

    @Test
    fun logOutFromTheSideMenuReturnsToLoginAndEndsTheSession() {
        val home = AppDriver.home("parent")
        val token = userLogged!!.token
        val appBar = home.findViewById<Toolbar>(R.id.bottom_appbar)
        (0 until appBar.childCount).map { appBar.getChildAt(it) }.first { it is ImageButton }.performClick()
        home.findViewById<View>(R.id.rlLogout).performClick()
        assertTrue(AppDriver.next(home) is LoginActivity)
        // The session ends in the background, so the block yields null while the old token is
        // still in the store.
        AppDriver.waitFor { if (synchronized(store) { store.tokens.containsKey(token) }) null else true }
        // The token preference is kept but set to an empty string, which is why the check compares
        // with "" and not with the default null.
        assertEquals("", home.getSharedPreferences("SHARED_PREFERENCES", 0).getString("token", null))
    }

    /** Signs in with "remember me" and leaves the app, as a new start finds it: the stored token, no user in memory. */
    private fun rememberedSession(): String {
        // remember = true ticks remember me, so the token is saved for later launches. next
        // follows the sign-in to home before the token is read.
        AppDriver.next(AppDriver.signIn("parent", remember = true))
        val token = userLogged!!.token
        userLogged = null
        return token
    }

    private fun launch(): LoginActivity {
        // Marks the tutorial as seen before launching. The cast expects the launch to land on the
        // login screen and throws otherwise.
        AppDriver.tutorialSeen()
        return StartApp.launch() as LoginActivity
    }

    /** A dialog of the login screen as LoginActivity builds it, for the jobs whose link the flavour hides. */
    private fun dialogOf(login: LoginActivity, layout: Int) = Dialog(login).apply { setContentView(layout); show() }

    /** The text of the first mail to the address after the first `after` mails of the stand-in's outbox. */
    private fun mailTo(address: String, after: Int): String = AppDriver.waitFor {
        // Only mails after the first `after` are searched, and the first one to the address is
        // used. The block yields null until such a mail is in the outbox.
        synchronized(store) { store.outbox.drop(after).firstOrNull { it["to"].asString == address }?.get("text")?.asString }
    }

    /** Runs a job that changes the account's password, and gives the seed password back for the other tests. */
    private fun keepingPassword(username: String, job: () -> Unit) {
        // The account object is fetched before the job and patched in the finally block, so the
        // restore also runs when the job throws.
        val account = store.find("accounts", "username", username)
        // Keeps the JsonElement itself. Gson's add replaces an existing member, so writing it back
        // under the store's lock restores the hash as seeded.
        val saved = account["passwordSha1"]
        try {
            job()
        } finally {
            synchronized(store) { account.add("passwordSha1", saved) }
        }
    }

    /** The device's AndroidKeyStore, which Robolectric lacks: AES keys generated under an alias, kept in memory. */
    private object FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore for the tests") {
        /**
         * Shared by every KeyStore and KeyGenerator this object creates, so a key generated under
         * an alias is found by a later getKey. The map belongs to the object and outlives removing
         * the provider.
         */
        private val stored = mutableMapOf<String, Key>()

        init {
            // Registers two services: the key store type AndroidKeyStore and the AES key
            // generator. Each newInstance returns a fresh engine over the same map.
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", "KeyStore", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = KeyStore()
            })
            putService(object : Service(this, "KeyGenerator", "AES", "KeyGenerator", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = KeyGenerator()
            })
        }

        /**
         * Makes 16 random bytes as an AES key, whatever size is requested. It stores the key under
         * the alias from the last parameter init, replacing any key already there.
         */
        class KeyGenerator : KeyGeneratorSpi() {
            private var alias = ""
            override fun engineInit(random: SecureRandom?) {}
            override fun engineInit(keysize: Int, random: SecureRandom?) {}
            /**
             * Only this init sets the alias. Parameters that are not a KeyGenParameterSpec fail
             * the cast with ClassCastException.
             */
            override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
                alias = (params as KeyGenParameterSpec).keystoreAlias
            }
            override fun engineGenerateKey(): SecretKey = SecretKeySpec(Random.nextBytes(16), "AES").also { stored[alias] = it }
        }

        /**
         * Holds secret keys only. Certificate queries answer null or false, certificate and
         * raw-byte entries are refused, and passwords are ignored.
         */
        class KeyStore : KeyStoreSpi() {
            override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
            override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
            override fun engineGetCertificate(alias: String): Certificate? = null
            override fun engineGetCreationDate(alias: String): Date? = null
            override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
                stored[alias] = key
            }
            override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
            override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
            override fun engineDeleteEntry(alias: String) {
                stored.remove(alias)
            }
            override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys)
            override fun engineContainsAlias(alias: String) = alias in stored
            override fun engineSize() = stored.size
            override fun engineIsKeyEntry(alias: String) = alias in stored
            override fun engineIsCertificateEntry(alias: String) = false
            override fun engineGetCertificateAlias(cert: Certificate?): String? = null
            override fun engineStore(stream: OutputStream?, password: CharArray?) {}
            /**
             * load and store do nothing, so the usual load(null) before use succeeds and nothing
             * is written anywhere.
             */
            override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        }
    }
}
