/*
 * Shows the shop's web pages in one WebView and connects them to Android. onCreate configures the
 * WebView, its clients, a page-to-app message bridge and the back handler, then loads a start URL;
 * onNewIntent and the notification handler route later intents the same way. handleUrlScheme
 * decides whether a link stays in the WebView, goes to a browser or goes to another app, and
 * isAllowedHttpsUri decides which pages may load in the app at all. The public fields (load flags,
 * file-chooser callback, pending camera file and URI) are state shared with the helper objects
 * that receive this activity. saveBase64File writes page-posted data URLs into downloads, and
 * createFileChooserIntent builds the picker or camera intent for uploads.
 */
package com.dalriren.app;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.net.toUri;
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.main.FileChooserCallback;
import app.main.MainDownloadListener;
import app.main.MainWebChromeClient;
import app.main.MainWebViewClient;
import app.main.OfflineRetryListener;
import app.main.PageLoadWaiter;
import app.main.ReadNotificationTask;
import app.main.SaveMessageListener;
import app.main.TokenReceiver;
import app.main.ToastRunnable;
import app.main.UpdateCheckTask;
import app.main.UrlOpener;
import app.main.WebBackCallback;

import insets.SystemBarsPadding;

import session.SessionStore;

import tasks.BackgroundTasks;

import java.io.File;
import java.io.FileOutputStream;

class MainActivity : AppCompatActivity() {
    lateinit var webView: WebView
    @JvmField
    var overlayView: View? = null
    var progress: ProgressBar? = null
    lateinit var sessionStore: SessionStore
    @JvmField
    var hasLoadError = false
    @JvmField
    var isPageShown = false
    @JvmField
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    @JvmField
    var pendingCaptureFile: File? = null
    @JvmField
    var pendingCaptureUri: Uri? = null

    /**
     * Registration must happen while the activity is being constructed, before it reaches STARTED,
     * which is why both launchers are field initializers.
     */
    val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FileChooserCallback(this))
    /**
     * The permission result is ignored; callers only use this launcher to trigger the system
     * request.
     */
    @JvmField
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(bundle: Bundle?) {
        // The splash screen has to be installed before super.onCreate.
        val splash = installSplashScreen()
        super.onCreate(bundle)
        val splashStart = System.currentTimeMillis()
        // The splash stays on screen for as long as this condition returns true; it is given the
        // activity and the time taken just after creation.
        splash.setKeepOnScreenCondition(PageLoadWaiter(this, splashStart))

        setContentView(R.layout.activity_main)
        sessionStore = SessionStore(this, 25)
        webView = findViewById(R.id.web)
        overlayView = findViewById(R.id.overlay)
        progress = findViewById(R.id.progress)

        findViewById<View>(R.id.retry).setOnClickListener(OfflineRetryListener(this))

        // Content now draws behind the system bars, so the insets listener registered below must
        // pad the top bar and bottom navigation itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Light bars get dark icons so the icons stay readable over the light layout.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        val bottomBar = findViewById<View>(R.id.bottomNav)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), SystemBarsPadding(findViewById<View>(R.id.topBar), 2, bottomBar))

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Third-party cookie acceptance is a per-WebView setting, unlike the global
        // setAcceptCookie above.
        cookies.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            // HTTP subresources are blocked on HTTPS pages instead of being loaded insecurely.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The default user agent is kept, and the app marker is appended to it.
            userAgentString = "$userAgentString DalrirenApp/1.0.0"
        }
        webView.setBackgroundColor(getColor(R.color.background))

        // The DalrirenApp object is injected only into pages from allowedOrigins; without this
        // feature the page has no bridge.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.addWebMessageListener(webView, "DalrirenApp", allowedOrigins, SaveMessageListener(this))
        // SAVE_BRIDGE returns early when DalrirenApp is undefined, so on a WebView that has this
        // feature but no message listener, the script does nothing.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) WebViewCompat.addDocumentStartJavaScript(webView, SAVE_BRIDGE, allowedOrigins)

        webView.webViewClient = MainWebViewClient(this, 0)
        webView.webChromeClient = MainWebChromeClient(this)
        webView.setDownloadListener(MainDownloadListener(this))
        onBackPressedDispatcher.addCallback(this, WebBackCallback(this))

        // restoreState returns null when it cannot restore, so both a fresh start and a failed
        // restore fall through to loading the start URL.
        if (bundle == null || webView.restoreState(bundle) == null) {
            resolveStartUrl(intent).toUri().also {
                // A start URI outside the allowed HTTPS hosts is handed to another app, and the
                // WebView still loads the home page so it is not left blank.
                if (it.isAllowedHttpsUri()) webView.loadUrl(it.toString()) else { openExternally(it); webView.loadUrl("https://shop.example") }
            }
        }
        handleNotificationIntent(intent)
        UrlOpener(this).also { opener ->
            val store = SessionStore(this, 25)
            val now = System.currentTimeMillis()
            val last = store.prefs.getLong("last_update_check", 0)
            // 12 hours is 43,200,000 ms; because the stored time defaults to 0, the first launch
            // always starts a check.
            if (now - last >= 12 * 60 * 60 * 1000) {
                BackgroundTasks.start("update-check", UpdateCheckTask(store, now, this, opener))
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents that carry a link reload the page; an intent with just notification extras
        // leaves the current page in place, and unlike onCreate there is no home-page fallback
        // here.
        if (intent.data != null || intent.hasExtra("url")) {
            resolveStartUrl(intent).toUri().also { if (it.isAllowedHttpsUri()) webView.loadUrl(it.toString()) else openExternally(it) }
        }
        handleNotificationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        // The token is requested before the WebView pauses, and the cookie flush persists the
        // session to disk before the app may be killed.
        fetchWebToken()
        CookieManager.getInstance().flush()
        webView.onPause()
        super.onPause()
    }

    fun handleNotificationIntent(intent: Intent?) {
        // A missing id becomes 0, which the positivity check below rejects.
        val notificationId = intent?.getLongExtra("notification_id", 0L) ?: 0L
        val audience = intent?.getStringExtra("audience") ?: return
        val token = sessionStore.prefs.getString("token", null) ?: return
        if (notificationId <= 0L) return
        // Removing the id means the same intent, if it is handled again, does not start a second
        // mark-read task.
        intent.removeExtra("notification_id")
        BackgroundTasks.start("mark-read", ReadNotificationTask(token, audience, notificationId))
    }

    fun fetchWebToken() {
        val u = webView.url?.toUri() ?: return
        // localStorage is read only from pages on the allowed HTTPS hosts.
        if (!u.isAllowedHttpsUri()) return
        // The script returns null if storage access throws, and the result arrives asynchronously
        // in TokenReceiver.
        webView.evaluateJavascript("(function(){try{return localStorage.getItem('dalriren_token')}catch(e){return null}})()", TokenReceiver(this))
    }

    override fun onDestroy() {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        webView.saveState(bundle)
    }

    fun showToast(messageRes: Int) {
        // runOnUiThread runs the toast immediately on the main thread, or posts it there when this
        // is called from another thread.
        runOnUiThread(ToastRunnable(this, messageRes))
    }

    fun saveBase64File(dataUrl: String, name: String, mime: String) {
        // The base64 payload starts after the first comma; for "data:x;base64,AAEC" the payload is
        // "AAEC", which decodes to 3 bytes.
        val comma = dataUrl.indexOf(',')
        if (comma < 0) {
            showToast(R.string.download_error)
            return
        }
        val bytes = try {
            Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT)
        } catch (error: IllegalArgumentException) {
            showToast(R.string.download_error)
            return
        }

        // Each of \ / : * ? " < > | becomes an underscore, so "a/b:c.pdf" becomes "a_b_c.pdf", and
        // a blank name becomes "shop-file".
        val safeName = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "shop-file" }
        val safeMime = mime.ifBlank { "application/octet-stream" }
        val uri = try {
            // On Android 10 and above the file goes through MediaStore into Downloads/Shop. Older
            // versions write to the app's external files directory, or internal storage when that
            // is unavailable, and share the file through the FileProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                    put(MediaStore.MediaColumns.MIME_TYPE, safeMime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Shop")
                }
                // A null insert ends the save with an error toast.
                val inserted = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return showToast(R.string.download_error)
                contentResolver.openOutputStream(inserted)?.use { it.write(bytes) }
                inserted
            } else {
                val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
                dir.mkdirs()
                val file = File(dir, safeName)
                FileOutputStream(file).use { outputStream -> outputStream.write(bytes) }
                FileProvider.getUriForFile(this, "${packageName}.files", file)
            }
        } catch (error: Exception) {
            null
        } ?: return showToast(R.string.download_error)
        showToast(R.string.download_saved)
        try {
            // The read grant lets the viewer app open the content URI. NEW_TASK is added because
            // the viewer runs as a separate app.
            startActivity(Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, safeMime); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK) })
        } catch (error: ActivityNotFoundException) {
            // اگر برنامه‌ای برای باز کردن فایل وجود نداشت، همچنان تأیید ذخیره نمایش داده شده است.
        }
    }

    fun openExternally(uri: Uri) {
        try {
            // Any app that handles ACTION_VIEW for this URI may take it; if none can, only a toast
            // is shown.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (error: ActivityNotFoundException) {
            showToast(R.string.open_error)
        }
    }

    fun openInBrowser(uri: Uri) {
        val browserIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // The selector limits resolution to browser apps. If no browser exists, the URI falls
            // back to openExternally, where any handler may take it.
            selector = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            startActivity(browserIntent)
            if (uri.isApkUri()) showToast(R.string.apk_opening)
        } catch (error: ActivityNotFoundException) {
            openExternally(uri)
        }
    }

    // true یعنی پیوند بیرون از WebView رسیدگی شد و نباید در خود WebView باز شود.
    fun handleUrlScheme(uri: Uri, forceExternal: Boolean): Boolean {
        // Every branch of this when returns, so the call after it is reached only for schemes not
        // listed.
        when (uri.scheme?.lowercase()) {
            "blob", "data", "javascript", "about" -> return false
            "http", "https" -> {
                // APK links over HTTP(S) always go to a browser rather than the WebView.
                if (uri.isApkUri()) return openInBrowser(uri).let { true }
                val host = uri.host?.lowercase()
                // Matches a host exactly or as a subdomain: "m.example.com" matches "example.com",
                // but "badexample.com" does not, because a dot is required before the suffix.
                if (host != null && externalHosts.any { host == it || host.endsWith(".$it") }) return openExternally(uri).let { true }
                return if (forceExternal) { openExternally(uri); true } else false
            }
            "intent" -> return try {
                // parseUri can throw on malformed input; the outer catch shows an error and still
                // reports the link as handled.
                val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                // Clearing component and selector leaves only implicit matching with the BROWSABLE
                // category to choose the target app.
                intent.component = null
                intent.selector = null
                try { startActivity(intent) } catch (error: ActivityNotFoundException) {
                    // When no app handles the intent, its browser_fallback_url extra is loaded in
                    // the WebView; with no fallback URL, only a toast is shown.
                    intent.getStringExtra("browser_fallback_url")?.let(webView::loadUrl) ?: showToast(R.string.open_error)
                }
                true
            } catch (error: Exception) {
                showToast(R.string.open_error)
                true
            }
        }
        // طرح‌های دیگر همیشه بیرون از برنامه باز می‌شوند.
        openExternally(uri)
        return true
    }

    companion object {
        /**
         * Hosts are compared to the lowercased URI host with exact equality only, so subdomains
         * not listed here are rejected.
         */
        @JvmField
        val allowedHosts = setOf("shop.example", "www.shop.example")
        /**
         * These origins limit both the message listener and the document-start script.
         */
        val allowedOrigins = setOf("https://shop.example", "https://www.shop.example")

        // این دامنه‌ها همیشه بیرون از برنامه باز می‌شوند.
        val externalHosts = listOf("t.me", "telegram.me", "eitaa.com", "wa.me", "whatsapp.com", "instagram.com", "rubika.ir", "ble.ir", "bale.ai", "splus.ir", "igap.net", "cafebazaar.ir", "myket.ir", "play.google.com", "maps.google.com", "goo.gl", "neshan.org", "balad.ir")

        // پیوندهای دانلود blob: و data: را می‌گیرد و محتوایشان را برای ذخیره به برنامه می‌فرستد.
        const val SAVE_BRIDGE = "\n(function () {\n  if (window.__dalrirenSave || typeof DalrirenApp === 'undefined') return;\n  function save(href, name, mime) {\n    fetch(href).then(function (r) { return r.blob(); }).then(function (blob) {\n      var reader = new FileReader();\n      reader.onloadend = function () {\n        DalrirenApp.postMessage(JSON.stringify({ type: 'save', data: String(reader.result), name: name, mime: blob.type || mime || '' }));\n      };\n      reader.readAsDataURL(blob);\n    }).catch(function () { DalrirenApp.postMessage(JSON.stringify({ type: 'save-failed' })); });\n  }\n  window.__dalrirenSave = save;\n  function grab(a) {\n    var href = a && a.href || '';\n    if (href.indexOf('blob:') !== 0 && href.indexOf('data:') !== 0) return false;\n    save(href, a.getAttribute('download') || 'shop-file', a.type || '');\n    return true;\n  }\n  var click = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function () {\n    if (grab(this)) return;\n    return click.apply(this, arguments);\n  };\n  document.addEventListener('click', function (e) {\n    var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;\n    if (a && grab(a)) e.preventDefault();\n  }, true);\n})();\n"
    }
}

/**
 * getPath excludes the query, so "/app.APK?x=1" still counts as an APK.
 */
fun Uri.isApkUri(): Boolean = path?.lowercase()?.endsWith(".apk") == true

/**
 * The scheme must be exactly "https", so http pages never count as allowed.
 */
fun Uri.isAllowedHttpsUri(): Boolean = scheme == "https" && host?.lowercase()?.let { it in MainActivity.allowedHosts } == true

/**
 * The intent's data wins only if it is an allowed HTTPS URI; otherwise the url extra is used, with
 * a blank extra becoming the home page and a path such as "/cart" getting the home origin
 * prefixed.
 */
fun resolveStartUrl(intent: Intent?): String = if (intent?.data != null && intent.data!!.isAllowedHttpsUri()) intent.data.toString() else intent?.getStringExtra("url").orEmpty().ifBlank { "https://shop.example" }.let { it.startsWith("/").let { v -> if (v) "https://shop.example$it" else it } }.let { it.toUri().toString() }

fun createFileChooserIntent(activity: MainActivity, params: WebChromeClient.FileChooserParams): Intent {
    // Entries are split on commas, and entries without a slash, such as ".pdf", are dropped:
    // ["image/png,image/jpeg", ".pdf"] gives [image/png, image/jpeg], so imageOnly and opensCamera
    // are both true.
    val accepted = params.acceptTypes.flatMap { it.split(',') }.map { it.trim().lowercase() }.filter { '/' in it }.distinct()
    val imageOnly = accepted.isNotEmpty() && accepted.all { it.startsWith("image/") }
    // An empty accept list also offers the camera.
    val opensCamera = accepted.isEmpty() || accepted.any { it.startsWith("image/") }
    val picker = Intent(Intent.ACTION_GET_CONTENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = if (imageOnly) "image/*" else "*/*"
        if (accepted.isNotEmpty()) putExtra(Intent.EXTRA_MIME_TYPES, accepted.toTypedArray())
        if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
    // The capture fields are cleared first, so a stale photo from an earlier chooser cannot be
    // reused when the camera is not offered.
    activity.apply { pendingCaptureFile = null; pendingCaptureUri = null }
    val capture = if (opensCamera) {
        // The camera option exists only when some app resolves ACTION_IMAGE_CAPTURE.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).takeIf { it.resolveActivity(activity.packageManager) != null }?.let { takePhoto ->
            try {
                val dir = File(activity.cacheDir, "camera").apply { mkdirs() }
                // Photos older than 24 hours (86,400,000 ms) are removed from the camera cache on
                // each chooser launch.
                dir.listFiles()?.forEach { file -> if (System.currentTimeMillis() - file.lastModified() > 24L * 60 * 60 * 1000) file.delete() }
                val photo = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
                val photoUri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", photo)
                activity.apply { pendingCaptureFile = photo; pendingCaptureUri = photoUri }
                // The write grant lets the camera app write into the FileProvider URI.
                takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } catch (error: Exception) { null }
        }
    } else null
    // When the page requests capture and a camera intent exists, the camera opens directly;
    // otherwise the picker chooser is shown, with the camera, if available, as an extra initial
    // choice.
    val chooser = if (capture == null || !params.isCaptureEnabled) {
        Intent.createChooser(picker, activity.getString(R.string.file_chooser_title)).apply { if (capture != null) putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(capture as Parcelable)) }
    } else capture
    return chooser
}
