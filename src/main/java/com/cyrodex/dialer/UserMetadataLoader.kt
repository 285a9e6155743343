package com.cyrodex.dialer

import com.cyrodex.dialer.data.CacheRow
import com.cyrodex.dialer.data.ContactFeatures
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Loads the metadata for the contact's user rows.
 */
internal class UserMetadataLoader(
    private val userRows: List<CacheRow>,
    ) : suspend (CoroutineScope) -> Map<String, JSONObject?> {
    /**
     * Ignores the scope and returns ContactFeatures.metadata for the rows given at construction.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Map<String, JSONObject?> =
        ContactFeatures.metadata(userRows)
}

/**
 * The contact detail sheet's id-keyed user metadata, built in the caller's scope.
 */
internal suspend fun CoroutineScope.buildUserMetadata(rows: List<CacheRow>): Map<String, JSONObject?> =
    UserMetadataLoader(rows)(this)
