package rx.android.cache

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CacheTest {

    data class User(val name: String, val age: Int)

    class Settings(cache: Cache) {
        var user by cache.property<User>("user")
        var count by cache.property("count", 5)
    }

    @Test
    fun propertiesAndObservablesOverSharedPreferences() {
        val app: Context = RuntimeEnvironment.getApplication()
        val settings = Settings(Cache(app, "cfg"))
        assertNull(settings.user)
        assertEquals(5, settings.count)

        val cache = Cache(app, "cfg")
        val sticky = cache.stickyObservable<User>("user").test()
        val changes = cache.observable<Int>("count").map { it.value ?: 0 }.test()

        settings.user = User("Tom", 30)
        settings.count = 8
        // stored as JSON in the preferences file, and read back by a fresh cache
        val prefs = app.getSharedPreferences("cfg", Context.MODE_PRIVATE)
        assertEquals("{\"name\":\"Tom\",\"age\":30}", prefs.getString("user", null))
        assertEquals(User("Tom", 30), Settings(Cache(app, "cfg")).user)
        assertEquals(8, Settings(Cache(app, "cfg")).count)

        // the sticky stream starts with the value seen at subscription (none), the plain one only
        // hears later sets of its key; the first cache's own sets are not seen by the second
        sticky.assertValueCount(1)
        assertTrue(sticky.values()[0].isNull())
        cache.set("count", 9)
        cache.set("user", User("Ann", 20))
        changes.assertValues(9)
        assertEquals(User("Ann", 20), sticky.values().last().value)

        // null removes the key; the default covers it on read
        settings.count = 8
        cache.set<Int?>("count", null)
        assertFalse(prefs.contains("count"))
        assertEquals(5, Settings(Cache(app, "cfg")).count)
    }
}
