/*
 * Starts the app's shared services when the process launches and declares the Koin module they
 * draw from. onCreate sets up Sentry crash reporting, timezone data, Once, then Koin, then
 * OneSignal push. The module builds one OkHttp client, one Moshi and one Retrofit that feeds
 * GemlensApi and PostRepo, while view models are made fresh on each request.
 */
package com.alvara

import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater

import com.jakewharton.threetenabp.AndroidThreeTen
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.onesignal.OneSignal
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.alvara.api.DateTimeAdapter
import com.alvara.api.GemlensApi
import com.alvara.data.PostRepo
import com.alvara.ui.MainViewModel
import com.alvara.ui.SearchViewModel

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory

import jonathanfinerty.once.Once

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class MainApplication : Application() {
    // The alvara.sentryDsn setting replaces the placeholder where it can't work, as under Robolectric.
    private val sentryDSN = System.getProperty("alvara.sentryDsn", "https://<public-key>@sentry.io/<project-id>")

    override fun onCreate() {
        super.onCreate()
        // Sentry starts first so failures in the later setup steps can be reported.
        Sentry.init(sentryDSN, AndroidSentryClientFactory(this))
        AndroidThreeTen.init(this)
        Once.initialise(this)
        // Koin must start before any component asks for its dependencies, and the context is
        // registered here so the module's androidContext() calls resolve.
        startKoin {
            androidContext(this@MainApplication)
            modules(mainModule)
        }

        // Logcat shows OneSignal warnings and above, with no on-screen log dialogs.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.WARN, OneSignal.LOG_LEVEL.NONE)
        // Notifications are shown even while the app is in the foreground.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
    }
}

val mainModule = module {
    single { LayoutInflater.from(androidContext()) }
    single {
        // BASIC logs only the request and response lines, printed to standard output.
        OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor { println(it) }.setLevel(HttpLoggingInterceptor.Level.BASIC))
                .build()
    }
    // Moshi consults adapters in the order added, so DateTimeAdapter handles its types before the
    // reflective Kotlin factory.
    single { Moshi.Builder().add(DateTimeAdapter()).add(KotlinJsonAdapterFactory()).build() }

    // Retrofit requires the base URL to end in "/", and endpoint paths resolve under wp/v2. The
    // alvara.baseUrl setting points runs on this machine at the blog server stand-in.
    single {
        Retrofit.Builder()
                .addConverterFactory(MoshiConverterFactory.create(get<Moshi>()))
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .baseUrl(System.getProperty("alvara.baseUrl", "https://blog.example/wp-json/wp/v2/"))
                .client(get<OkHttpClient>())
                .build()
    }
    single { PreferenceManager.getDefaultSharedPreferences(androidContext()) }
    single { androidContext().getSystemService(Context.SEARCH_SERVICE) as SearchManager }
    single { get<Retrofit>().create(GemlensApi::class.java) }
    single { PostRepo(get()) }
    // factory builds a new view model on each lookup, unlike the single entries above.
    factory { MainViewModel(get(), get(), androidContext()) }
    factory { SearchViewModel(get(),  get()) }
}
