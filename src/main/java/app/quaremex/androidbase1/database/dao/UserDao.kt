/*
 * Reads and writes User rows. getUserByUid returns null when no user has that uid, and insert
 * replaces an existing row with the same key.
 */
package app.quaremex.androidbase1.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.quaremex.androidbase1.network.models.User

@Dao
interface UserDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vararg user: User)

    @Delete
    suspend fun delete(vararg user: User)

    @Query("SELECT * FROM User WHERE uid = :uid")
    suspend fun getUserByUid(uid: String): User?

}
