/*
 * Builds the whole screen in code at creation: one text field per setting, Save and Doctor
 * buttons, a radio list of games, action buttons for the chosen game, a history list and a status
 * line. Every button hands its work to the view model. Save stores the fields first and then
 * rebuilds the game list, which clears the selection. Two coroutines on the main scope copy the
 * view model's status text and history entries into views, and onDestroy cancels them before
 * clearing the view-model store.
 */
package com.ixlavel.app

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.ixlavel.app.data.AppSettings
import com.ixlavel.app.ui.GameUi
import com.ixlavel.app.ui.IxlaVelViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The app's one screen: settings, doctor, the games and the session jobs of the selected one. */
class MainActivity : Activity() {
    /**
     * The activity owns this store itself, so the view model lives only as long as this instance
     * and is cleared in onDestroy. A recreated activity gets a fresh one.
     */
    private val viewModels = ViewModelStore()
    private val scope = MainScope()
    private lateinit var vm: IxlaVelViewModel
    private lateinit var fields: Map<String, EditText>
    private lateinit var games: RadioGroup
    private lateinit var gamesError: TextView
    private var selected: GameUi? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm = ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(IxlaVelViewModel::class.java)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // This is read once, so the fields show the settings as they were at creation.
        val s = vm.settings.value
        // linkedMapOf keeps insertion order and mapValues keeps it too, so the fields are added to
        // the column in this order. Each label serves as the hint and as the key that text() looks
        // up.
        fields = linkedMapOf(
            "Endpoint URL" to s.endpointUrl, "Bucket" to s.bucket, "Access key" to s.accessKey,
            "Secret key" to s.secretKey, "Region" to s.region, "Device id" to s.deviceId,
            "Games JSON" to s.gamesJson,
        ).mapValues { (label, value) ->
            EditText(this).apply { hint = label; setText(value); column.addView(this) }
        }
        fun text(label: String) = fields.getValue(label).text.toString()
        button(column, "Save") {
            vm.saveSettings(AppSettings(text("Endpoint URL"), text("Bucket"), text("Access key"),
                text("Secret key"), text("Region"), text("Device id"), text("Games JSON")))
            showGames()
        }
        button(column, "Doctor") { vm.doctor() }

        gamesError = TextView(this).also { column.addView(it) }
        games = RadioGroup(this).also { column.addView(it) }
        // The tag holds the GameUi set in showGames. When the check is cleared, id is -1,
        // findViewById finds nothing and selected becomes null.
        games.setOnCheckedChangeListener { group, id -> selected = group.findViewById<View>(id)?.tag as GameUi? }
        showGames()
        val actions = LinearLayout(this).also { column.addView(it) }
        // The action buttons do nothing while no game is selected.
        button(actions, "Start") { selected?.let { vm.start(it) } }
        button(actions, "End") { selected?.let { vm.end(it) } }
        button(actions, "History") { selected?.let { vm.loadHistory(it.id) } }
        button(actions, "Status") { selected?.let { vm.refreshStatus(it.id) } }

        // Choosing a history entry restores it into the selected game.
        val history = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; column.addView(this) }
        val status = TextView(this).also { column.addView(it) }
        scope.launch { vm.status.collect { status.text = it } }
        scope.launch {
            vm.history.collect { entries ->
                history.removeAllViews()
                // The list is rebuilt on every emission, with one button per entry string.
                for (from in entries) button(history, from) { selected?.let { vm.restore(it, from) } }
            }
        }
        setContentView(ScrollView(this).apply { addView(column) })
    }

    /** Lists the games from the settings, or the error that reading them gave. */
    private fun showGames() {
        games.removeAllViews()
        // Rebuilding drops the old radio buttons, so the selection is cleared to match.
        selected = null
        // Any exception while listing games becomes the error line. Success empties the line.
        gamesError.text = try {
            for (g in vm.games()) games.addView(RadioButton(this).apply { text = g.name; tag = g })
            ""
        } catch (e: Exception) {
            "error: ${e.message}"
        }
    }

    private fun button(parent: LinearLayout, label: String, onClick: () -> Unit) =
        parent.addView(Button(this).apply { text = label; setOnClickListener { onClick() } })

    override fun onDestroy() {
        // Cancelling first stops the collectors before the view model they read is cleared.
        scope.cancel()
        viewModels.clear()
        super.onDestroy()
    }
}
