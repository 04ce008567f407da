/*
 * Handles one page of the info sync. Every update gets its date normalised and is written, every
 * delete is removed, and then either the next page is requested through BackOffice.getInfos or the
 * theme's date is stored and the listener is told.
 */
package pt.aldalor.backend.services

import android.util.Log

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem

import retrofit2.Call
import retrofit2.Response

/**
 * Callback for the infos; keeps requesting the next page while a full page of nRows is returned
 */
internal class InfoCallback(private val backOffice: BackOffice, private val nRows: Int, private val listener: Listener<Any>?, private val theme: String, private val page: Int) : Callback<APIInterface.InfoUpdates>() {

    override fun onResponse(call: Call<APIInterface.InfoUpdates>, response: Response<APIInterface.InfoUpdates>) {
        if (response.isSuccessful) {
            val updates = response.body()!!.updates
            Log.d("URL", "" + response.raw().request().url())
            //iterate the updates and write each one to the database
            for (item in updates) {
                backOffice.parseDate(item)
                backOffice.writeItemToDatabase(item)
            }
            // A failed delete is only printed; the sync still finishes and its date is stored.
            try {
                for (delete in response.body()!!.deletes) {
                    backOffice.database.infoDao.deleteById(delete.id)
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            if (updates.size >= nRows) {
                backOffice.getInfos(listener, theme, page + 1, nRows)
            } else {
                // Uses the same "LastInfo" + theme key that getInfos reads, so the next sync
                // starts from this date.
                backOffice.preferences.edit().putString("LastInfo" + theme, response.body()!!.date).apply()
                listener?.onResponse(null)

                Log.d("InfoService", theme + " successful")
            }

        } else {
            // The listener receives the error text from serverError.
            backOffice.serverError(call, response, listener)
        }

    }

    override fun onFailure(call: Call<APIInterface.InfoUpdates>, t: Throwable) {
        backOffice.clientError(t, listener)
    }
}
