package com.telnovia.starmakdown.model

/** One app of the more-apps sheet; a sheet row holds name, icon address and link. */
data class MoreAppItem(val imageUrl: String, val name: String, val link: String)
