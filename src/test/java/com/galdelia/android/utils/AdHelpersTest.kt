package com.galdelia.android.utils

import ai.zenrabex.native_video_composer.addPlayServicesVersion
import ai.zenrabex.native_video_composer.idleUntil
import com.galdelia.android.utils.adnetwork.CloudXHelper
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Ad data as a CloudX SDK hands it over, its members private. */
class CloudXAd(
    private val adUnitId: String,
    private val networkName: String,
    private val revenue: Double,
    private val adFormat: String,
    private val placement: String,
    private val networkPlacement: String,
)

/** Ad data that lacks the placement member. */
class CloudXAdWithoutPlacement(private val adUnitId: String, private val revenue: Double)

@RunWith(RobolectricTestRunner::class)
class AdHelpersTest {
    @Test
    fun appSetIdIsAnAppScopedUuid() {
        val context = RuntimeEnvironment.getApplication()
        addPlayServicesVersion(context)

        // The client answers on the main looper, so the provider is built off it while it runs.
        var provider: AppSetIdProvider? = null
        val builder = thread { provider = AppSetIdProvider(context) }
        idleUntil { !builder.isAlive }

        UUID.fromString(provider!!.appSetId)
        assertEquals("app", provider!!.appSetIdScope)
        val none = AppSetIdProvider(null)
        assertNull(none.appSetId)
        assertNull(none.appSetIdScope)
    }

    @Test
    fun cloudXAdDataBecomesJson() {
        val json = CloudXHelper.convertToJsonObject(CloudXAd("unit-1", "net", 0.25, "BANNER", "home", "slot-9"))
        assertEquals(
            "{\"ad_unit_id\":\"unit-1\",\"network_name\":\"net\",\"revenue\":0.25,\"currency\":\"USD\"," +
                "\"format\":\"BANNER\",\"placement\":\"home\",\"network_placement\":\"slot-9\"}",
            json.toString(),
        )

        val partial = CloudXHelper.convertToJsonObject(CloudXAdWithoutPlacement("unit-2", 1.5))
        assertFalse(partial.has("placement"))
        assertEquals("unit-2", partial.getString("ad_unit_id"))
        assertEquals(1.5, partial.getDouble("revenue"), 0.0)
        assertEquals("USD", partial.getString("currency"))
    }
}
