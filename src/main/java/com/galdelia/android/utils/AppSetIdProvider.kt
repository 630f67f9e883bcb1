package com.galdelia.android.utils

import android.content.Context
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Utility class to fetch the AppSet ID from Google Play Services.
 * 
 * The ID is looked up once, on construction, together with its scope ("app" or "developer").
 * 
 * Requires Google Play Services (com.google.android.gms.appset).
 */
class AppSetIdProvider(context: Context?) {

  /**
   * Null unless the fetch and parse succeed. Both values are written only during construction.
   */
  var appSetId: String? = null
    private set
    
  var appSetIdScope: String? = null
    private set

  init {
    if (context != null) {
      try {
        android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Initializing...")
        // Check if AppSet library is available
        Class.forName("com.google.android.gms.appset.AppSet")
        android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: AppSet class found, fetching ID...")
        fetchAppSetId(context)
        android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Completed. ID=$appSetId, Scope=$appSetIdScope")
      } catch (e: ClassNotFoundException) {
        // AppSet library not available, that's fine
        android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: AppSet library not available (ClassNotFoundException)")
      } catch (e: NoClassDefFoundError) {
        // AppSet library classes not found at runtime
        android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: AppSet classes not found at runtime (NoClassDefFoundError)")
      } catch (e: Exception) {
        // Other exceptions - silently ignore
        android.util.Log.d("GaldeliaSDK", "AppSet ID not available: ${e.message}")
      }
    } else {
      android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Context is null, skipping initialization")
    }
  }

  /**
   * Fetches the AppSet ID using the AppSet SDK, waiting up to 2 seconds for the result.
   * Uses reflection to avoid hard dependency on AppSet library.
   */
  private fun fetchAppSetId(context: Context) {
    try {
      // Use reflection to avoid hard dependency on AppSet library
      val appSetClass = Class.forName("com.google.android.gms.appset.AppSet")
      // getClient is static, so it is invoked with a null receiver.
      val getClientMethod = appSetClass.getMethod("getClient", Context::class.java)
      val client = getClientMethod.invoke(null, context)
      
      if (client != null) {
        val getAppSetIdInfoMethod = client.javaClass.getMethod("getAppSetIdInfo")
        val task = getAppSetIdInfoMethod.invoke(client)
        
        if (task != null) {
          // Use a CountDownLatch to make this synchronous
          val latch = CountDownLatch(1)
          // A one-element array lets the listener lambda hand back the result. It is written
          // before countDown, so the latch makes it visible to the waiting thread.
          val appSetIdInfoResult = arrayOfNulls<Any>(1)
          
          // Create a proxy for OnSuccessListener
          val onSuccessListenerClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener")
          val listenerProxy = Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(onSuccessListenerClass)
          ) { _, method, args ->
            if (method.name == "onSuccess") {
              // A missing argument stores null, which takes the "result is null" branch rather
              // than the timeout branch.
              appSetIdInfoResult[0] = args?.get(0)
              latch.countDown()
            }
            null
          }
          
          // Add failure listener with proxy
          // The listener signature is: OnFailureListener
          val onFailureListenerClass = Class.forName("com.google.android.gms.tasks.OnFailureListener")
          val failureListenerProxy = Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(onFailureListenerClass)
          ) { _, method, args ->
            if (method.name == "onFailure") {
              val exception = args?.get(0)
              android.util.Log.d("GaldeliaSDK", "AppSet ID fetch failed: $exception")
              // Failure releases the latch early without a result, so the wait ends as "completed"
              // with a null result instead of running to the timeout.
              latch.countDown() // Release the latch even on failure to avoid blocking
            }
            null
          }
          
          // Call addOnSuccessListener method with the proxy. Both listener methods are looked up on
          // the public Task type: the task's own class is internal, and reflection may not invoke
          // its methods from here.
          val taskClass = Class.forName("com.google.android.gms.tasks.Task")
          val addOnSuccessListenerMethod = taskClass.getMethod(
            "addOnSuccessListener",
            onSuccessListenerClass
          )
          // The failure listener is registered on the Task returned here, not on the original task
          // reference.
          val updatedTask = addOnSuccessListenerMethod.invoke(task, listenerProxy)
          
          // Call addOnFailureListener method with the proxy
          taskClass.getMethod(
            "addOnFailureListener",
            onFailureListenerClass
          ).invoke(updatedTask, failureListenerProxy)
          
          // Wait for the callback with a timeout (2 seconds)
          val completed = latch.await(2, TimeUnit.SECONDS)
          
          if (completed) {
            if (appSetIdInfoResult[0] != null) {
              android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Callback completed successfully")
              parseAppSetIdInfo(appSetIdInfoResult[0]!!)
            } else {
              android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Callback completed but result is null")
            }
          } else {
            android.util.Log.d("GaldeliaSDK", "AppSetIdProvider: Timeout waiting for AppSet ID callback (2 seconds)")
          }
        }
      }
    } catch (e: Exception) {
      // Silently fail - AppSet ID is optional and shouldn't block initialization
      android.util.Log.d("GaldeliaSDK", "Error fetching AppSet ID: ${e.javaClass.simpleName} - ${e.message}")
    }
  }

  /**
   * Parses the AppSetIdInfo object to extract ID and scope.
   */
  private fun parseAppSetIdInfo(appSetIdInfo: Any) {
    try {
      val infoClass = appSetIdInfo.javaClass
      val getIdMethod = infoClass.getMethod("getId")
      val getScopeMethod = infoClass.getMethod("getScope")
      
      // The ID is assigned before the scope is read. If getScope or the SCOPE_APP lookup throws,
      // appSetId stays set while appSetIdScope remains null.
      appSetId = getIdMethod.invoke(appSetIdInfo) as String?
      
      val scopeValue = getScopeMethod.invoke(appSetIdInfo) as Int
      
      // Any scope other than SCOPE_APP is reported as developer scope
      val appSetIdInfoClass = Class.forName("com.google.android.gms.appset.AppSetIdInfo")
      val scopeApp = appSetIdInfoClass.getField("SCOPE_APP").getInt(null)
      
      // Any scope value other than SCOPE_APP maps to "developer". For example, if SCOPE_APP is 1,
      // a value of 2 gives "developer".
      appSetIdScope = if (scopeValue == scopeApp) "app" else "developer"
      
      android.util.Log.d("GaldeliaSDK", "AppSet ID retrieved successfully")
    } catch (e: Exception) {
      android.util.Log.d("GaldeliaSDK", "Error parsing AppSet ID: ${e.message}")
    }
  }
}
