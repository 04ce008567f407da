/*
 * Builds the networking menu: it inflates a layout with three buttons and sends each one to a
 * destination through the hosting MainActivity. The profile button opens UserProfile. The QR
 * button opens QRreader once checkPhotoPermissions passes; otherwise onRequestPermissionsResult
 * launches it when the PHOTO_PERMISSIONS request is granted. The network list opens only when a
 * user id is stored.
 */
package pt.aldalor.cascaiscidade.networking

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.PHOTO_PERMISSIONS
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.user_profile.UserProfile

class Networking : Fragment() {
    /**
     * Host activity stored during onCreateView and read only by the profile button's listener.
     */
    private var activity: Activity? =null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.networking_menu, container, false)
        Utils.navigationBar(view,"Networking",getActivity()!!)
        // The listeners cast the host to MainActivity, so a host of any other type makes the !!
        // throw on click.
        activity = getActivity()

        val perfil = view.findViewById<Button>(R.id.perfil)
        val qrcode = view.findViewById<Button>(R.id.qrcode)
        val rede = view.findViewById<Button>(R.id.rede)

        perfil.setOnClickListener {
            (activity as MainActivity?)!!.performTransaction(UserProfile())
        }
        qrcode.setOnClickListener {
            if (Utils.checkPhotoPermissions(this))
                (getActivity() as MainActivity?)!!.startNewIntent(QRreader::class.java)
        }
        rede.setOnClickListener {
            // A stored value of -1, or no entry at all, means not logged in, which shows the
            // no_login dialog. Any other value, including 0, counts as logged in.
            if(App.instance.preferences.getInt("UserId_", -1) != -1)
                (getActivity() as MainActivity?)!!.performTransaction(NetworkingList())
            else Utils.showDialog(getActivity()!!,getString(R.string.no_login),-1)
        }

        return view
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are handled only by super.
        if (requestCode == PHOTO_PERMISSIONS) {
            if (Utils.checkGrantedPermissions(grantResults))
                (getActivity() as MainActivity?)!!.startNewIntent(QRreader::class.java)
        }
    }

}
