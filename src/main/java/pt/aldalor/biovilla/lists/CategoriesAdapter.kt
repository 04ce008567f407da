/*
 * Shows one card per theme listed in BuildConfig's POI_THEMES_ARRAY_NOT_PARSED, using the first
 * stored file of that theme as the picture and the theme as the title. Tapping a card opens the
 * subcategory list of that theme. The vertical flag sizes each card from the main activity's
 * screen.
 */
package pt.aldalor.biovilla.lists

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.cascais.R
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.BuildConfig
import pt.aldalor.cascaiscidade.Utils

/**
 * Class that acts as an adapter for the Recycler View
 */
class CategoriesAdapter(private val theme: String? = App.instance.resources.getString(R.string.essencial),private val vertical: Boolean = false) : RecyclerView.Adapter<CategoriesAdapter.MyViewHolder>() {

    /**
     * The views come from the cascaiscidade R class and are null if the layout lacks them; binding
     * uses image and essencial_title with !!.
     */
    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
        val card_title: LinearLayout? = view.findViewById(pt.aldalor.cascaiscidade.R.id.card_title)

        val name: TextView? = this.view.findViewById(pt.aldalor.cascaiscidade.R.id.tag_name)
        val image: ImageView ?=this.view.findViewById(pt.aldalor.cascaiscidade.R.id.tag_image)
        val essencial_title: TextView ?=view.findViewById(pt.aldalor.cascaiscidade.R.id.essencial_title)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesAdapter.MyViewHolder {
        // create a new view
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.category_card,parent,false) as CardView

        // On a 1080 by 1920 pixel screen, a card becomes 980 wide and (1920 - 100) / 3 = 606 high.
        if(vertical){
            val displaymetrics = App.instance.mainActivity.resources.displayMetrics


            val params = view.layoutParams
            params.height = ( displaymetrics.heightPixels-100)/3
            params.width = displaymetrics.widthPixels-100
            view.layoutParams = params
        }

        return MyViewHolder(view)
    }

    /**
     * Both the item count and each position index this list, so the cards follow its order.
     */
    val listOfThemes = BuildConfig.POI_THEMES_ARRAY_NOT_PARSED


    override fun onBindViewHolder(holder: CategoriesAdapter.MyViewHolder, position: Int) {

        //Initialize visibility
        holder.image!!.visibility = View.VISIBLE

        //Get the urls
        val urls = App.instance.database.getCategoryFiles(listOfThemes[position])
        // A theme with no stored files, or whose first file has a null or empty sourceLink, shows
        // the image_not_found drawable.
        if(urls!=null && urls.isEmpty()==false){
            val  sourceLink= urls[0].sourceLink
            if(sourceLink==null || sourceLink.equals("")) {
                Glide.with(holder.image!!.context).load(R.drawable.image_not_found).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)).into(holder.image)
            }
            else
            {

                //Assign the respective image
                Glide.with(holder.image!!.context).load(sourceLink).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)).into(holder.image)
            }
        }
        else{
            Glide.with(holder.image!!.context).load(R.drawable.image_not_found).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)).into(holder.image)
        }

        // This one theme name is shown with spaces instead of underscores; every other theme is
        // shown as stored.
        if(listOfThemes[position].equals("Ludoteca_e_Ludobiblioteca")) {
            holder.essencial_title!!.setText("Ludoteca e Ludobiblioteca")
        } else{
            holder.essencial_title!!.setText(listOfThemes[position])
        }

        // Opens the subcategory list for the theme at this position.
        holder.itemView.setOnClickListener {
            Utils.startFilteredListFragmentSubcategoy(App.instance.mainActivity,listOfThemes[position])

        }





    }

    override fun getItemCount(): Int {
        return listOfThemes.size
    }
}
