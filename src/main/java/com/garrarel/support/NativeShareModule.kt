/*
 * Exposes two promise-based calls to JavaScript: one that asks for legacy storage write
 * permission, and one that saves a base64 image into the shared picture collection and then opens
 * a share chooser for it. The UI step of each call goes through startContractForResult, which
 * registers a one-off launcher on the current AppCompatActivity and settles the promise from its
 * callback. A call is rejected when no AppCompatActivity is current, and share also rejects when
 * any step throws.
 */
package com.garrarel.support

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class NativeShareModule(reactContext: ReactApplicationContext) :
    NativeShareSpec(reactContext) {

  /**
   * Shared across calls so each launcher gets a distinct registry key; getAndIncrement yields 0,
   * 1, 2 and so on.
   */
  private val nextLocalRequestCode = AtomicInteger()

  // Registers a one-off launcher under a unique key; it is unregistered once the
  // result arrives or the activity is destroyed.
  fun <I, O> AppCompatActivity.startContractForResult(
          contract: ActivityResultContract<I, O>,
          input: I,
          callback: ActivityResultCallback<O>
  ) {
    val key: String = "NativeShareModule#${nextLocalRequestCode.getAndIncrement()}"
    // Held in a nullable var so the result lambda and the observer, both created before register
    // returns, can reach the launcher to unregister it.
    var launcher: ActivityResultLauncher<I>? = null
    val lifecycleEventObserver =
            object : LifecycleEventObserver {
              override fun onStateChanged(
                      source: LifecycleOwner,
                      event: Lifecycle.Event
              ) {
                if (Lifecycle.Event.ON_DESTROY == event) {
                  launcher?.unregister()
                  lifecycle.removeObserver(this)
                }
              }
            }
    launcher =
            activityResultRegistry.register(key, contract) { output: O ->
              launcher?.unregister()
              lifecycle.removeObserver(lifecycleEventObserver)
              // The launcher and the observer are torn down before the callback runs, so a
              // callback that throws still leaves nothing registered.
              callback.onActivityResult(output)
            }
    // Lifecycle observers must be added on the main thread, and launching in the same block puts
    // the observer in place before the result activity starts.
    runOnUiThread {
      lifecycle.addObserver(lifecycleEventObserver)
      launcher!!.launch(input)
    }
  }

  override fun requestPermission(promise: Promise) {
    // On API 29 and above this resolves true without prompting; share writes there through a
    // MediaStore relative path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      promise.resolve(true)
    } else {
      val mainActivity = reactApplicationContext.currentActivity
      if (mainActivity is AppCompatActivity) {
        mainActivity.startContractForResult(
                ActivityResultContracts.RequestPermission(),
                input = "android.permission.WRITE_EXTERNAL_STORAGE"
        ) {
          promise.resolve(it)
        }
      } else {
        promise.reject(IOException("Failed to get current activity"))
      }
    }
  }

  override fun share(title: String, text: String, image: String, promise: Promise) {
    try {
      val mainActivity = reactApplicationContext.currentActivity
      if (mainActivity is AppCompatActivity) {
        // Bad base64 makes decode throw, and the catch turns that into a rejection; bytes that are
        // not an image make decodeByteArray return null.
        val imageData = Base64.decode(image, Base64.DEFAULT)
        val imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                ?: throw IOException("Failed to decode image")
        val contentValues = ContentValues()
        // With title "card" the name looks like "card_yyyyMMdd_HHmmss", filled in with the current
        // local time.
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, "${title}_${getTimestamp()}")
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        contentValues.put(MediaStore.Images.Media.DESCRIPTION, text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // IS_PENDING 1 hides the new entry from other apps until the PNG is written; it is set
          // back to 0 after the write.
          contentValues.put(MediaStore.Images.Media.IS_PENDING, 1)
          contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/空扇区")
        }
        val resolver = reactApplicationContext.contentResolver
        // From API 29 the volume-specific URI is used, while older versions insert into the legacy
        // collection without a relative path.
        val imageUri = resolver.insert(
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
          else
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          contentValues) ?: throw IOException("Failed to create MediaStore entry")
        // use closes the stream even when compress throws, and a null stream becomes an
        // IOException.
        resolver.openOutputStream(imageUri).use {
          it ?: throw IOException("Failed to open output stream")
          imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Clearing contentValues first makes the update change only IS_PENDING, which publishes
        // the finished image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          contentValues.clear()
          contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
          resolver.update(imageUri, contentValues, null, null)
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/png"
        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val chooser = Intent.createChooser(intent, "Share Image")
        mainActivity.startContractForResult(
          ActivityResultContracts.StartActivityForResult(),
          chooser
        ) {
          // Resolves true only for RESULT_OK, and any other result code resolves false instead of
          // rejecting.
          promise.resolve(it.resultCode == Activity.RESULT_OK)
        }
      } else {
        throw IOException("Failed to get current activity")
      }
    } catch(e: Exception) {
      // Exceptions from decoding, the insert, the write or the launch all reach JavaScript as a
      // rejection.
      promise.reject(e)
    }
  }

  private fun getTimestamp(): String {
    val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    return dateFormat.format(Date())
  }

  companion object {
    const val NAME = "NativeShare"
  }
}
