package com.drabelor.lookup.account

// 账号服务后端地址与 Google Web 客户端 ID。
val ACCOUNT_API_URL: String = "https://api.vocab-account.example".trim().trimEnd('/')
val GOOGLE_WEB_CLIENT_ID: String = "<GOOGLE_WEB_CLIENT_ID>.apps.googleusercontent.com".trim()

// 账号服务后端是否已配置：URL 须为 https（或本机/模拟器的 http），客户端 ID 须为 Google 格式。
fun isAccountServerConfigured(
    url: String = ACCOUNT_API_URL,
    webClientId: String = GOOGLE_WEB_CLIENT_ID,
): Boolean {
    val urlOK = url.matches(Regex("""^https://[^\s/]+(/\S*)?$""")) ||
        url.matches(Regex("""^http://(127\.0\.0\.1|localhost|10\.0\.2\.2)(:\d+)?$"""))
    // Only the suffix is checked.
    val idOK = webClientId.endsWith(".apps.googleusercontent.com")
    return urlOK && idOK
}
