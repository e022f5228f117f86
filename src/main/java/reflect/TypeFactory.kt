package reflect

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/** A parameterized type for Gson, e.g. List<ListStruct>: TypeFactory.parameterized(List::class.java, ListStruct::class.java).type. */
class TypeFactory private constructor(val type: Type) {

    fun build(): Type = type

    companion object {
        @JvmStatic
        fun parameterized(rawType: Type, vararg typeArguments: Type): TypeFactory {
            return TypeFactory(TypeToken.getParameterized(rawType, *typeArguments).type)
        }
    }
}
