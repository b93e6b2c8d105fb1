package com.alsarix.client.data.local

import com.google.gson.reflect.TypeToken
import com.alsarix.client.data.model.ProfileConfig

/** Type helpers for Gson. */
class ProfilesTypeToken : TypeToken<List<ProfileConfig>>()
