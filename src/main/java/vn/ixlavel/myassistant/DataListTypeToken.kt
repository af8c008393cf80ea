package vn.ixlavel.myassistant

import com.google.gson.reflect.TypeToken

// Subclass for Gson so TypeToken can capture the generic signature.
class DataListTypeToken : TypeToken<List<Any>>()
