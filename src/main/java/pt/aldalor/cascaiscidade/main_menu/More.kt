package pt.aldalor.cascaiscidade.main_menu

import androidx.fragment.app.ListFragment
import com.google.gson.Gson
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.lists.MoreAdapter

/**
 * Burger menu: the fixed rows, then the dynamic menus of the last sync (stored by
 * BackOffice.getDynamicMenus under "DynamicMenus"), then configurations and about.
 */
class More : ListFragment() {

    /**
     * Built on every resume, not once, so that menus stored by a sync while this screen was hidden
     * show up on return.
     */
    override fun onResume() {
        super.onResume()
        val menus = listOf(getString(R.string.desafios), getString(R.string.locais), getString(R.string.mapa_label),
                getString(R.string.images_360), getString(R.string.RA))
        // A device that never synced falls back to "[]", an empty array, so only the fixed rows
        // and the last rows are listed.
        val dynamicMenus = Gson().fromJson(App.instance.preferences.getString("DynamicMenus", "[]"),
                Array<APIInterface.DynamicMenus>::class.java).toList()
        val lastMenus = listOf(getString(R.string.configurations_label), getString(R.string.details_about))
        listAdapter = MoreAdapter(requireActivity(), menus, dynamicMenus, lastMenus, this)
    }
}
