/*
 * Holds one group record that kotlinx.serialization maps to and from JSON, with snake_case keys
 * bound to properties through SerialName.
 */
package app.deli.intelligence.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so decoding fails without them; any other absent key takes its
 * default, such as type "user" or status "active".
 */
@Serializable
data class GroupDto(
    val id: String,
    val name: String,
    val type: String = "user",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("owner_user_id") val ownerUserId: String = "",
    val notice: String? = null,
    val announcement: String? = null,
    val status: String = "active",
    @SerialName("frozen_at") val frozenAt: String? = null,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("msg_seq") val msgSeq: Long = 0,
    @SerialName("invite_policy") val invitePolicy: String? = null,
    val unread: Int = 0,
)
