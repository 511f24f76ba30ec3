/*
 * A RecyclerView adapter that lists ModelLogin devices by name. A row whose server-connection flag
 * is exactly "true" shows one indicator layout and hides a plain view; any other value reverses
 * this. Tapping a row passes that row's device ID to the listener set through
 * setOnValueChangeListener.
 */
package com.fentatra.ECallMobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.ECallMobile.R;
import com.fentatra.ECallMobile.models.ModelLogin;

import java.util.List;

public class AdapterEscalateUsers extends RecyclerView.Adapter<AdapterEscalateUsers.MyViewHolder> {
    Context context;
    List<ModelLogin> list;
    private onValueChangeListener changeListener;

    public AdapterEscalateUsers(Context context, List<ModelLogin> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public AdapterEscalateUsers.MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_login, parent, false);
        final MyViewHolder holder = new AdapterEscalateUsers.MyViewHolder(view);
        // Attached once per holder at creation. The position is read at tap time, so a recycled or
        // moved holder reports the row it shows now.
        holder.rlLoginItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();

                // A row being removed reports NO_POSITION and is ignored, as is any tap while no
                // listener is set.
                if (pos != RecyclerView.NO_POSITION && changeListener != null) {
                    changeListener.onValueChange(list.get(pos).getDeviceID());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final int pos = holder.getAdapterPosition();

        holder.tvNameItem.setText(list.get(pos).getDeviceName());
        holder.tvSelectItem.setText(R.string.select_text);
        // The test is case-sensitive, so "TRUE" or any other string takes the else branch.
        if (list.get(pos).getDeviceConnectedToServer().equals("true")){
            holder.viewShowLogin.setVisibility(View.GONE);
            holder.rlShowLogin.setVisibility(View.VISIBLE);
        }else {
            holder.viewShowLogin.setVisibility(View.VISIBLE);
            holder.rlShowLogin.setVisibility(View.GONE);
        }





    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvNameItem,tvSelectItem;;
        RelativeLayout rlLoginItem,rlShowLogin;
        View viewShowLogin;
        public MyViewHolder(final View view) {
            super(view);
            tvNameItem = view.findViewById(R.id.tvNameItemLogin);
            rlLoginItem = view.findViewById(R.id.rlLoginClickLogin);
            viewShowLogin = view.findViewById(R.id.viewLoginShowItemLogin);
            rlShowLogin = view.findViewById(R.id.rlLoginShowItemLogin);
            tvSelectItem = view.findViewById(R.id.tvSelectItemLogin);

        }
    }

    /**
     * Receives the device ID of the row that was tapped.
     */
    public interface onValueChangeListener {
        void onValueChange(String value);
    }

    /**
     * Replaces any earlier listener; passing null stops taps from being reported.
     */
    public void setOnValueChangeListener(onValueChangeListener listener) {
        changeListener = listener;
    }
}
