// Stand-in for the AppUpdater library's Display enum (not served): only the value the app uses.
package com.github.javiersantos.appupdater.enums

enum class Display {
    SNACKBAR
}
