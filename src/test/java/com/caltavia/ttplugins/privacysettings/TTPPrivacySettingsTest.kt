/*
 * Tests of TTPPrivacySettings and TTPConsent. By default the consent is UA in a GDPR jurisdiction
 * with the age gate shown. Setting the age decides the audience mode and notifies age listeners,
 * and consent changes reach listeners and Unity. The ttid is shared with billing's validation
 * parameters and replaced by forgetUser. Further cases cover a table of consent types against
 * tracking answers, a CCPA jurisdiction, and the TCF string with the privacy form listener.
 */
package com.caltavia.ttplugins.privacysettings

import android.preference.PreferenceManager
import com.caltavia.ttplugins.TestHost
import com.caltavia.ttplugins.core.enums.AudienceMode
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener
import com.caltavia.ttplugins.privacysettings.consent.TTPConsent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TTPPrivacySettingsTest {
    @Test
    fun consentAgeGateAndTtidThroughTheProgram() {
        val map = TestHost.start()
        val privacy = map.getService(PrivacySettings::class.java)
        assertEquals(ConsentType.UA, privacy.consent)
        assertTrue(privacy.isGdprJurisdiction)
        assertTrue(privacy.shouldShowAgeGate())

        var ageSets = 0
        privacy.addListener(object : TTPIageSetListener { override fun ageWasSetInMixedMode() { ageSets++ } })
        // Age 10 gives MIXED_CHILDREN. The two setAge calls notify the age listener only once.
        privacy.setAge(10)
        assertEquals(AudienceMode.MIXED_CHILDREN, privacy.audienceMode)
        assertTrue(privacy.isUnderAged)
        privacy.setAge(20)
        assertEquals(1, ageSets)
        // A new instance on the same map reads the stored age.
        assertEquals(20, TTPPrivacySettings(map, null).age)

        val heard = mutableListOf<ConsentType>()
        privacy.addListener(PrivacySettings.Listener { heard.add(it) })
        privacy.setConsent(ConsentType.PA)
        (privacy as TTPPrivacySettings).setConsent("npa")
        assertEquals(listOf(ConsentType.PA, ConsentType.NPA), heard)
        assertEquals("NPA", privacy.consentStr)
        assertTrue(TestHost.unityMessages().containsAll(listOf(
            "OnAudienceModeChanged: MIXED_CHILDREN", "OnConsentChanged: PA", "OnConsentChanged: NPA")))

        val ttid = privacy.ttid
        // Billing's validation parameters carry the same ttid.
        assertEquals(ttid, JSONObject(map.getService(Billing::class.java).purchaseValidationParams).getString("ttid"))
        // forgetUser resets consent to UA and the audience mode to MIXED_UNKNOWN, and produces a
        // new ttid.
        privacy.forgetUser()
        assertEquals(ConsentType.UA, privacy.getConsent())
        assertEquals(AudienceMode.MIXED_UNKNOWN, privacy.audienceMode)
        assertNotEquals(ttid, privacy.ttid)
    }

    @Test
    fun consentTypesDecideTrackingAndThePrivacyMap() {
        val privacy = TestHost.start().getService(PrivacySettings::class.java)
        privacy.setAge(30)
        // Each list holds canTrackUser, hasUserGrantedConsentToPersonalData and gotConsent for
        // that consent. For example, NPA grants personal-data consent but no tracking.
        val expected = mapOf(
            ConsentType.UA to listOf(false, false, false),
            ConsentType.NE to listOf(true, true, true),
            ConsentType.PA to listOf(true, true, true),
            ConsentType.NPA to listOf(false, true, false))
        for ((consent, answers) in expected) {
            privacy.setConsent(consent)
            assertEquals(consent.name, answers,
                listOf(privacy.canTrackUser(), privacy.hasUserGrantedConsentToPersonalData(), privacy.gotConsent(consent)))
            // isInEU is false only for NE.
            assertEquals(consent != ConsentType.NE, privacy.privacyMap["isInEU"])
        }
        privacy.setConsent(ConsentType.PA)
        // At age 12 even PA allows no tracking and sets the child-directed tag. Age 13 already
        // gives MIXED_NON_CHILDREN.
        privacy.setAge(12)
        assertFalse(privacy.canTrackUser())
        assertEquals(true, privacy.privacyMap["tagForChildDirectedTreatment"])
        privacy.setAge(13)
        assertEquals(AudienceMode.MIXED_NON_CHILDREN, privacy.audienceMode)
    }

    @Test
    fun ccpaJurisdictionAndDoNotSell() {
        val map = TestHost.start()
        val privacy = map.getService(TTPPrivacySettings::class.java)
        // TTPConsent built directly from jurisdiction "ccpa" starts at NE and sets providers'
        // consent. An empty JSON does not set providers' consent.
        val ccpa = TTPConsent(map, privacy.audienceState, JSONObject("""{"jurisdiction":"ccpa"}"""), null, false, null)
        assertTrue(ccpa.isCcpaJurisdiction)
        assertTrue(ccpa.shouldSetProvidersConsent)
        assertEquals(ConsentType.NE, ccpa.consent)
        val none = TTPConsent(map, privacy.audienceState, JSONObject(), null, false, null)
        assertFalse(none.shouldSetProvidersConsent)
        privacy.setConsent(ConsentType.UA)
        assertFalse(privacy.isCcpaDoNotSellMode)
    }

    @Test
    fun privacyFormAndTcfString() {
        // The TCF string is written to the default preferences before start, and the service reads
        // it back unchanged.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("IABTCF_TCString", "CP-tcf").apply()
        val privacy = TestHost.start().getService(PrivacySettings::class.java)
        assertEquals("CP-tcf", privacy.consentTCFStringFromSharedPreferences)
        val form = mutableListOf<String>()
        privacy.addConsentFormListener(object : PrivacySettings.ConsentFormListener {
            override fun onConsentFormShown() { form.add("shown") }
            override fun onConsentFormClosed() { form.add("closed") }
        })
        // Opening the settings reports "shown", and the following setConsent reports "closed".
        privacy.showPrivacySettings()
        privacy.setConsent(ConsentType.UA)
        assertEquals(listOf("shown", "closed"), form)
        assertTrue(TestHost.unityMessages().contains("OnShowPrivacySettings: "))
    }
}
