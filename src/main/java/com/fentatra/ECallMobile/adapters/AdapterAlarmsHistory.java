/*
 * A RecyclerView adapter that shows alarm history entries. Each row gets its date, up to four text
 * lines, a status icon chosen from the entry's updated and activation flags, and a top-to-bottom
 * gradient. The gradient runs from a lightened copy of the priority colour to that colour itself,
 * and the text is drawn in the entry's text colour. Colours arrive as decimal number strings and
 * are turned into six-digit hex strings before parsing.
 */
package com.fentatra.ECallMobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.models.ModelAlarmHistory;

import java.util.List;

public class AdapterAlarmsHistory extends RecyclerView.Adapter<AdapterAlarmsHistory.MyViewHolder> {
    Context context;
    List<ModelAlarmHistory> list;



    /**
     * Multiplies each RGB channel by factor, rounds, and caps the result at 255, leaving alpha
     * unchanged. Example with factor 1.3: channel 100 becomes 130, and channel 200 becomes 260,
     * capped to 255.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    public AdapterAlarmsHistory(Context context, List<ModelAlarmHistory> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public AdapterAlarmsHistory.MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_alarm_history, parent, false);

        return new AdapterAlarmsHistory.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final int pos = holder.getAdapterPosition();



        holder.tvDate.setText(list.get(pos).getDate());

        // A line with empty text is set to GONE, so it takes no space in the row.
        if (!list.get(pos).getTextOne().equals("")) {
            holder.tvTextOne.setVisibility(View.VISIBLE);
            holder.tvTextOne.setText(list.get(pos).getTextOne());
        } else {
            holder.tvTextOne.setVisibility(View.GONE);
        }


        if (!list.get(pos).getTextTwo().equals("")) {
            holder.tvTextTwo.setVisibility(View.VISIBLE);
            holder.tvTextTwo.setText(list.get(pos).getTextTwo());
        } else {
            holder.tvTextTwo.setVisibility(View.GONE);
        }



        if (!list.get(pos).getTextThree().equals("")) {
            holder.tvTextThree.setVisibility(View.VISIBLE);
            holder.tvTextThree.setText(list.get(pos).getTextThree());
        } else {
            holder.tvTextThree.setVisibility(View.GONE);
        }



        if (!list.get(pos).getTextFour().equals("")) {
            holder.tvTextFour.setVisibility(View.VISIBLE);
            holder.tvTextFour.setText(list.get(pos).getTextFour());
        } else {
            holder.tvTextFour.setVisibility(View.GONE);
        }

        // updated "yes" with activation "true" gives redo, any other updated value with "true"
        // gives add, and any activation other than "true" gives remove.
        if (list.get(pos).getUpdated().equals("yes")) {
            if (list.get(pos).getActivation().equals("true")) {
                holder.ivStatus.setImageResource(R.mipmap.redo);
            } else {
                holder.ivStatus.setImageResource(R.mipmap.remove);
            }
        } else {
            if (list.get(pos).getActivation().equals("true")) {
                holder.ivStatus.setImageResource(R.mipmap.add);
            } else {
                holder.ivStatus.setImageResource(R.mipmap.remove);
            }
        }



        // The decimal string is parsed as a long, masked to its low 24 bits and printed as six hex
        // digits, which drops alpha. Example: "-65536" becomes 0xFF0000 and then "#FF0000", which
        // parseColor reads as opaque red.
        String formatPriorityColor = "#"+ String.format("%06X",0xFFFFFF & Long.parseLong(list.get(pos).getPriorityColor()));
        String formatTextColor = "#"+ String.format("%06X",0xFFFFFF & Long.parseLong(list.get(pos).getTextColor()));
        // Example: #804020 scaled by 1.3 gives 166, 83 and 42, which is #A6532A. A channel already
        // at 255 cannot lighten, so pure red stays #FF0000.
        String lighterColor = "#"+ String.format("%06X",0xFFFFFF &  manipulateColor(Color.parseColor(formatPriorityColor),1.300f));

        int intLighter = Color.parseColor(lighterColor);
        int intDarker = Color.parseColor(formatPriorityColor);
        // With TOP_BOTTOM, the first colour, the lighter one, sits at the top.
        int colors[] = {intLighter, intDarker};

        // make and configure gradient drawable
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        //--- 0 here is for a rectangle ---
        drawable.setCornerRadius(0);

        //--- set gradient background drawable ---
        holder.llMain.setBackground(drawable);

        // All four lines share one text colour, including lines that are hidden.
        holder.tvTextOne.setTextColor(Color.parseColor(formatTextColor));
        holder.tvTextTwo.setTextColor(Color.parseColor(formatTextColor));
        holder.tvTextThree.setTextColor(Color.parseColor(formatTextColor));
        holder.tvTextFour.setTextColor(Color.parseColor(formatTextColor));



    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Caches the row's views once, so binding does not search the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvDate, tvTextOne, tvTextTwo, tvTextThree, tvTextFour;
        ImageView ivStatus;
        LinearLayout llMain;

        public MyViewHolder(final View view) {
            super(view);
            tvDate = view.findViewById(R.id.tvDateTimeItemAHis);
            tvTextOne = view.findViewById(R.id.tvMsgLine1ItemsAHis);
            tvTextTwo = view.findViewById(R.id.tvMsgLine2ItemsAHis);
            tvTextThree = view.findViewById(R.id.tvMsgLine3ItemsAHis);
            tvTextFour = view.findViewById(R.id.tvMsgLine4ItemsAHis);
            ivStatus = view.findViewById(R.id.ivNoImageItemAHis);
            llMain = view.findViewById(R.id.llHeaderItemAHis);

        }
    }
}
