package sk.galderen.kds.auth

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galderen.kds.StandInRule
import sk.galderen.kds.signIn

/** Which stores a signed-in user may open, read from the stand-in's REST data. */
@RunWith(RobolectricTestRunner::class)
class StaffStoreClientTest {
    @get:Rule
    val standIn = StandInRule()
    private val backend get() = standIn.backend

    private fun storesOf(email: String, password: String): List<String> = runBlocking {
        val session = backend.signIn(email, password)
        val client = StaffStoreClient(backend.url, backend.anonKey, session.accessToken, session.userId)
        // The client is closed in finally, so it is released even when listing throws.
        try {
            client.listAccessibleStores().map { it.displayLabel }
        } finally {
            client.close()
        }
    }

    @Test
    fun superAdminGetsAllActiveStoresByName() {
        // The super admin gets every active store, sorted by label.
        assertEquals(listOf("Angus grill · Trnava", "Centrum · Nitra", "Zobor · Nitra"), storesOf("admin@box66.test", "admin-heslo"))
    }

    @Test
    fun directAndOrganisationMembershipsMergeOnceSorted() {
        // Zobor comes both directly and through the organisation; the inactive store stays out.
        assertEquals(listOf("Angus grill · Trnava", "Centrum · Nitra", "Zobor · Nitra"), storesOf("peter@box66.test", "peter-heslo"))
    }

    @Test
    fun onlyActiveMembershipsWithAStaffRoleCount() {
        // The first user has one qualifying store; the second has memberships that give none.
        assertEquals(listOf("Centrum · Nitra"), storesOf("anna@box66.test", "anna-heslo"))
        assertEquals(emptyList<String>(), storesOf("jana@box66.test", "jana-heslo"))
    }
}
