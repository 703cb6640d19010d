/*
 * Binds car choices into a RecyclerView list whose row layout is passed in as layoutId.
 * onCreateViewHolder inflates that layout and hands the adapter's itemClickListener to each new
 * ViewHolder. onBindViewHolder then fills the row from data[position]: a Picasso-loaded image, the
 * name, a price range, the description, and a radio button that mirrors the model's isSelected
 * flag.
 */
package com.galtevik.males.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.galtevik.males.R
import com.galtevik.males.base.ParentRecyclerAdapter
import com.galtevik.males.base.ParentRecyclerViewHolder
import com.galtevik.males.models.car.CarModel
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList

class CarsAdapter(context: Context, data: ArrayList<CarModel>, layoutId: Int) : ParentRecyclerAdapter<CarModel>(context, data, layoutId) {
    private val mContext: Context = context

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val carModel = data[position]

        // The car_off drawable is shown until the image finishes loading.
        Picasso.with(mContext).load(carModel.image).placeholder(R.drawable.car_off).into(viewHolder.imgCarImage)
        viewHolder.txvCarClass.text = carModel.name
        // Shows the range with two decimals followed by the SAR string; for example, minimum 50
        // and maximum 120.5 give "50.00 : 120.50 " and then that string. The digits follow the
        // device's default locale.
        viewHolder.txvCarCost.text = String.format("%.2f : %.2f %s", carModel.minimum_price, carModel.maximum_price, mContext.getString(R.string.SAR))
        viewHolder.txvCarDescription.text = carModel.description
        // This is written on every bind, whether checked or unchecked, so a reused row never keeps
        // another car's selection.
        viewHolder.radCarChose.isChecked = carModel.isSelected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val view = LayoutInflater.from(mContext).inflate(layoutId, parent, false)
        val viewHolder = ViewHolder(view)
        viewHolder.setOnItemClickListener(itemClickListener)
        return viewHolder
    }

    internal class ViewHolder
    (itemView: View) : ParentRecyclerViewHolder(itemView) {
        val imgCarImage: CircleImageView = itemView.findViewById(R.id.img_car_image)
        val txvCarClass: TextView = itemView.findViewById(R.id.txv_car_class)
        val txvCarCost: TextView = itemView.findViewById(R.id.txv_car_cost)
        val txvCarDescription: TextView = itemView.findViewById(R.id.txv_car_description)
        val radCarChose: RadioButton = itemView.findViewById(R.id.rad_car_chose)

        init {
            setClickableRootView(itemView)
        }
    }

}
