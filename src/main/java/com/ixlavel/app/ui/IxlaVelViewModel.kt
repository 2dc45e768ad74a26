/*
 * Holds the app settings, a status line and a history list as StateFlows for the UI, and runs save
 * operations for games listed in the settings. Each public operation goes through runOp, which
 * shows "label…" and then runs its block on the IO dispatcher. The status then becomes the block's
 * returned string, or "error: message" if the block throws. service() builds a new store and
 * SessionService from the current settings on every call, so saved settings apply to the next
 * operation.
 */
package com.ixlavel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixlavel.app.data.AppSettings
import com.ixlavel.app.data.SettingsRepository
import com.ixlavel.app.protocol.MinioStore
import com.ixlavel.app.protocol.SessionService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

class IxlaVelViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = SettingsRepository(app)

    /**
     * Loaded once, synchronously, when the ViewModel is constructed.
     */
    private val _settings = MutableStateFlow(repo.load())
    val settings: StateFlow<AppSettings> = _settings

    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status

    private val _history = MutableStateFlow<List<String>>(emptyList())
    val history: StateFlow<List<String>> = _history

    fun games(): List<GameUi> {
        // Parses on every call and nothing catches here: malformed JSON or an entry without "id"
        // throws. A missing name falls back to the id, and a missing nativePath becomes "", which
        // start, end and restore reject.
        val arr = JSONArray(_settings.value.gamesJson)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            GameUi(o.getString("id"), o.optString("name", o.getString("id")), o.optString("nativePath", ""))
        }
    }

    fun saveSettings(s: AppSettings) {
        repo.save(s)
        _settings.value = s
    }

    private fun service(): SessionService {
        val s = _settings.value
        // Runs inside runOp blocks, so a blank endpoint ends as the status "error: Configure
        // endpoint URL in Settings".
        require(s.endpointUrl.isNotBlank()) { "Configure endpoint URL in Settings" }
        val store = MinioStore(s.endpointUrl, s.bucket, s.accessKey, s.secretKey, s.region)
        return SessionService(getApplication(), store, s.deviceId)
    }

    fun doctor() = runOp("doctor") {
        val s = _settings.value
        // Builds the store directly, so the blank-endpoint check in service() does not apply here.
        val store = MinioStore(s.endpointUrl, s.bucket, s.accessKey, s.secretKey, s.region)
        "probe_ok ${store.probe()}"
    }

    fun start(game: GameUi) = runOp("start") {
        require(game.nativePath.isNotBlank()) { "Set native save path for ${game.id}" }
        val meta = service().start(game.id, File(game.nativePath))
        "Started ${game.id}; lease=${meta.lease}"
    }

    fun end(game: GameUi) = runOp("end") {
        require(game.nativePath.isNotBlank()) { "Set native save path for ${game.id}" }
        val meta = service().end(game.id, File(game.nativePath))
        "Ended ${game.id}; live=${meta.liveHash}"
    }

    fun loadHistory(gameId: String) = runOp("history") {
        val items = service().history(gameId)
        _history.value = items
        "history ${items.size} entries"
    }

    fun restore(game: GameUi, from: String) = runOp("restore") {
        require(game.nativePath.isNotBlank()) { "Set native save path for ${game.id}" }
        val meta = service().restore(game.id, from, File(game.nativePath))
        "Restored $from; live=${meta.liveHash}"
    }

    fun refreshStatus(gameId: String) = runOp("status") { service().status(gameId) }

    private fun runOp(label: String, block: () -> String) {
        viewModelScope.launch {
            _status.value = "$label…"
            // Example: start with a blank nativePath sets "start…", then "error: Set native save
            // path for g1".
            _status.value = try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: Exception) {
                "error: ${e.message}"
            }
        }
    }
}
