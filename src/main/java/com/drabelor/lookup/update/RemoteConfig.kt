package com.drabelor.lookup.update

// Parsed GET /v1/config response: minVersion gate plus app.android = latest.
data class RemoteConfig(val minVersion: String, val release: RemoteRelease?)
