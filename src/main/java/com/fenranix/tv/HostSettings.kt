package com.fenranix.tv

/**
 * Base addresses of the outside services the app talks to. The real hosts are the defaults; a
 * test or a local run points them at a stand-in server.
 */
object HostSettings {
    var tmdbApi = "https://api.themoviedb.org/3"
    var tmdbProxy = "https://api.example/tmdb"
    var subtitlesApi = "https://subtitles-api.example/subs"
    var embed = "https://vidsrc.pm/embed"
}
