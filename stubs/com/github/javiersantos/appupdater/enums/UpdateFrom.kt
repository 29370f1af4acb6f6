// Stand-in for the AppUpdater library's UpdateFrom enum (not served): only the value the app uses.
package com.github.javiersantos.appupdater.enums

enum class UpdateFrom {
    GOOGLE_PLAY
}
