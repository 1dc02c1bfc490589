/*
 * Saves the app's chosen language and applies it. On Android 13 and later it goes through the
 * system per-app locale service; on older versions it sets the default Locale and rewrites the
 * resource configuration. setAppLanguage saves the code and applies it only on newer systems,
 * while applyResources handles older systems and reads the language from LanguageStore rather than
 * the saved preference.
 */
package com.game.payment

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import android.util.Log
import java.util.Locale

object LanguageUtil {
    private const val TAG = "GSLanguageUtil"

    /**
     * Returns at once for a null context. The match is on the lowercased code, so "zh-CN" and
     * "zh-cn" both become Locale.CHINA, while a code such as "fr" is used as a bare language.
     */
    @Suppress("DEPRECATION")
    private fun updateResources(context: Context?) {
        if (context == null) return

        val language = LanguageStore.get()
        Log.d(TAG, "updateResources: language = $language")

        // 创建Locale对象
        var locale: Locale = Locale(language)

        // 处理特殊语言代码映射
        when (language.lowercase()) {
            "zh-cn" -> locale = Locale.CHINA
            "zh-tw" -> locale = Locale.TAIWAN
            "zh-hk", "zh-mo" -> locale = Locale("zh", "HK")
        }

        // 设置默认Locale
        Locale.setDefault(locale)

        // 更新资源配置
        val resources: Resources = context.resources
        // Works on a copy so that only the locale differs when the configuration is written back.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)

        // 应用配置变更
        resources.updateConfiguration(configuration, resources.displayMetrics)

        // 创建新的上下文
        context.createConfigurationContext(configuration)
    }

    /**
     * 设置应用语言
     * @param context 上下文
     * @param language 语言代码
     */
    @JvmStatic
    fun setAppLanguage(context: Context, language: String) {
        Log.d(TAG, "setAppLanguage: language = $language")
        // An empty code is ignored, so nothing is saved and the locale is left as it was.
        if (!TextUtils.isEmpty(language)) {
            saveLanguage(context, language)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val localeManager = context.getSystemService(LocaleManager::class.java)
                localeManager.applicationLocales = LocaleList.forLanguageTags(language)
            }
        }
    }

    @JvmStatic
    fun applyResources(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            updateResources(context)
        }
    }

    private fun saveLanguage(context: Context, language: String) {
        putString(context, "gs_common_prefs", "app_language", language)
    }
}
