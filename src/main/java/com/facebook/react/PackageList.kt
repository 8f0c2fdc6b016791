/*
 * Lists one ExpoModulesPackage, given constructor references to TextScanModule,
 * BluetoothPrinterModule and ExitEventModule.
 */
package com.facebook.react

import android.app.Application

import app.exit.ExitEventModule
import app.scan.TextScanModule

import expo.modules.ExpoModulesPackage

import printer.bluetooth.BluetoothPrinterModule

/**
 * The app's packages, as React Native's build would generate them: the Expo package with the
 * app's own modules.
 */
class PackageList(application: Application) {
  /**
   * As a getter, every read builds a new list and a new package.
   */
  val packages: List<ReactPackage>
    get() = listOf(ExpoModulesPackage(listOf(::TextScanModule, ::BluetoothPrinterModule, ::ExitEventModule)))
}
