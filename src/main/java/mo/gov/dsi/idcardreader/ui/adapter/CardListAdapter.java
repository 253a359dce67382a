/*
 * Shows CardRecord rows from a live Realm collection in a RecyclerView; with auto-update on, the
 * base adapter refreshes rows when the collection changes. Each row shows the issuing authority,
 * the address, the value of getFormattedBirNo and the birth date, with an NFC icon chosen by the
 * enabled flag. Taps and long presses go to AdapterView-style listeners together with the record
 * id, which also serves as the stable item id.
 */
package mo.gov.dsi.idcardreader.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.realm.model.CardRecord;

public class CardListAdapter extends RealmRecyclerViewAdapter<CardRecord,
        CardListAdapter.CardViewHolder> {

    private Context context;
    private AdapterView.OnItemClickListener itemClickListener;
    private final AdapterView.OnItemLongClickListener itemLongClickListener;

    /**
     * Caches the row's views and applies the typeface once, when the holder is created, rather
     * than on every bind.
     */
    class CardViewHolder extends RecyclerView.ViewHolder {

        TextView subtitleView;
        TextView nameView;
        TextView detailView;
        TextView dateView;
        ImageView iconView;

        CardViewHolder(Context context, View view) {
            super(view);
            subtitleView = view.findViewById(R.id.list_item_entry_subtitle);
            nameView = view.findViewById(R.id.list_item_entry_title);
            detailView = view.findViewById(R.id.list_item_entry_detail);
            dateView = view.findViewById(R.id.list_item_entry_time);
            iconView = view.findViewById(R.id.entry_preview);

            Typeface font = AppContext.getInstance().loadTypeface(context);
            subtitleView.setTypeface(font);
            nameView.setTypeface(font);
        }

    }

    public CardListAdapter(Context context, OrderedRealmCollection<CardRecord> data, AdapterView.OnItemClickListener itemClickListener,
                           AdapterView.OnItemLongClickListener itemLongClickListener) {
        // true turns on auto-update, so the adapter follows changes to the Realm collection.
        super(data, true);
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        // Stable ids rely on getItemId returning a distinct id per record; the record id is used.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public void onBindViewHolder(
            CardViewHolder holder, int position) {

        CardRecord card = getItem(position);
        final long itemId = card.getId();
        holder.nameView.setText(card.getIssuingAuthority());
        holder.subtitleView.setText(card.getAddress());
        holder.detailView.setText(card.getFormattedBirNo());

        // With no birth date the date view is cleared, so a recycled holder keeps no other card's
        // date.
        if (card.getBirthDate() != null) {
            holder.dateView.setText(DateFormat.format("dd-MM-yyyy", card.getBirthDate()));
        } else {
            holder.dateView.setText("");
        }

        // Listeners are replaced on every bind. The parent argument is null, position is the one
        // captured at bind time, and itemId identifies the record.
        holder.itemView.setOnClickListener(
                view -> itemClickListener.onItemClick(null,
                        holder.itemView, position, itemId));
        holder.itemView.setOnLongClickListener(
                view -> itemLongClickListener.onItemLongClick(
                        null,
                        holder.itemView, position, itemId));

        // Set on both branches, so a recycled holder never shows another card's icon.
        holder.iconView
                .setImageResource(card.isEnabled() ?
                        R.drawable.ic_nfc_white_24dp
                        : R.drawable.ic_nfc_grey_24dp);

        // Every bind replays a 200 ms grow-and-fade-in. Scaling starts at zero and pivots at the
        // top-left because no pivot is given, and fillAfter keeps the final fully shown state.
        AnimationSet animationSet = new AnimationSet(true);

        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1);
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);

        animationSet.addAnimation(scale);
        animationSet.addAnimation(fadeIn);
        animationSet.setDuration(200);
        animationSet.setFillAfter(true);

        holder.itemView.startAnimation(animationSet);
    }

    @Override
    public CardViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the holder gets
        // the adapter's context to load the typeface.
        View view = LayoutInflater.from(
                viewGroup.getContext()).inflate(
                R.layout.list_item_entry, viewGroup, false);
        return new CardViewHolder(context, view);
    }

}
