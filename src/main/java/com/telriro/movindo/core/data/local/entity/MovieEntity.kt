/*
 * Stores one movie as a row of the Room table "movies" and converts it to and from the Movie
 * model. Nullable Movie fields are saved as fixed defaults, and the genre list is saved as one
 * comma-joined string. toMovie undoes the join and turns blank duration, year, quality and
 * trailerUrl back into null.
 */
package com.telriro.movindo.core.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telriro.movindo.core.model.Movie

/**
 * Entity yang mewakili sebuah film / tontonan dari provider API.
 * Berisi data metadata film untuk disimpan secara lokal.
 */
@Entity(tableName = "movies")
data class MovieEntity(
    @PrimaryKey val id: String,
    val title: String,
    val posterUrl: String = "",
    val rating: String = "N/A",
    val type: String = "Movie",
    val status: String = "Unknown",
    val synopsis: String = "",
    val genres: String = "", // Gabungan array genres (dipisahkan koma)
    val provider: String = "idlix",
    val url: String = "",
    val duration: String = "",
    val year: String = "",
    val quality: String = "",
    val trailerUrl: String = "",
    val isBookmarked: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis()
) {
    /**
     * fromMovie keys the row by movie.computedId and stamps lastUpdated at conversion time. The
     * bookmark flag comes only from the argument, so a caller that omits it builds a row with
     * false.
     */
    companion object {
        /**
         * Helper konversi dari model Movie dari core:model ke Entity Database
         */
        fun fromMovie(movie: Movie, isBookmarked: Boolean = false): MovieEntity {
            // Null fields get the same defaults as the constructor, such as "N/A" for rating.
            // Genres ["Action","Drama"] become "Action,Drama".
            return MovieEntity(
                id = movie.computedId,
                title = movie.title,
                posterUrl = movie.posterUrl.orEmpty(),
                rating = movie.rating ?: "N/A",
                type = movie.type ?: "Movie",
                status = movie.status ?: "Unknown",
                synopsis = movie.synopsis ?: "",
                genres = movie.genres.joinToString(","),
                provider = movie.provider,
                url = movie.url,
                duration = movie.duration ?: "",
                year = movie.year ?: "",
                quality = movie.quality ?: "",
                trailerUrl = movie.trailerUrl ?: "",
                isBookmarked = isBookmarked,
                lastUpdated = System.currentTimeMillis()
            )
        }
    }

    /**
     * Helper konversi kembali dari Entity Database ke model Movie domain
     */
    fun toMovie(): Movie {
        // The blank check keeps "" from splitting into [""]. Trimming turns "Action, Drama" into
        // ["Action","Drama"]. Rating, type, status, synopsis and posterUrl come back exactly as
        // stored, defaults included.
        return Movie(
            id = id,
            title = title,
            url = url,
            posterUrl = posterUrl,
            rating = rating,
            type = type,
            status = status,
            synopsis = synopsis,
            genres = if (genres.isNotBlank()) genres.split(",").map { it.trim() } else emptyList(),
            provider = provider,
            duration = duration.ifBlank { null },
            year = year.ifBlank { null },
            quality = quality.ifBlank { null },
            trailerUrl = trailerUrl.ifBlank { null }
        )
    }
}
