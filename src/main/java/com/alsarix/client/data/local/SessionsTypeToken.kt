/*
 * Gives Gson the full generic type for decoding session record lists.
 */
package com.alsarix.client.data.local

import com.google.gson.reflect.TypeToken
import com.alsarix.client.data.model.SessionRecord

class SessionsTypeToken : TypeToken<List<SessionRecord>>()
