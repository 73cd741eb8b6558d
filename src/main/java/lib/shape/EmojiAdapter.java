/*
 * Drives an emoji grid that shows one category's list at a time and reports taps to a listener.
 * The selected category index picks the list that getItemCount and onBindViewHolder read, and each
 * category also has a remembered scroll position. restoreState and saveState turn the selected
 * index and those positions into a text form and back. Recent emoji arrive from outside through
 * setRecentEmojis or updateRecentEmojis.
 */
package lib.shape;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.locale.LocaleManager;
import com.iuarshi.android.photo.editor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Emoji grid of the emoji picker. It shows one category at a time: category 0 holds the recent
 * emoji, the others the Unicode emoji of their group. Each category keeps its own scroll position,
 * saved as "selected:pos0,pos1,...".
 */
public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.Holder> {

    public interface OnEmojiClickListener {
        void onEmojiClick(EmojiAdapter adapter, String emoji);
    }

    public static class Category {
        public final int iconResId;
        final List<String> emojis;

        Category(int iconResId, String emojis) {
            this.iconResId = iconResId;
            // An empty string gets its own ArrayList because splitting "" would give a one-element
            // list holding "". That growable list is the only one setRecentEmojis can clear and
            // refill, since Arrays.asList gives a fixed-size list that throws on clear.
            this.emojis = emojis.isEmpty() ? new ArrayList<String>() : Arrays.asList(emojis.split(" "));
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }

    private final Category[] categories = {
        new Category(R.drawable.ic_emoji_recent, ""),
        new Category(R.drawable.ic_emoji_smileys,
                "😀 😁 😂 😃 😄 😅 😆 😇 😈 😉 😊 😋 😌 😍 😎 😏 😐 😑 😒 😓 😔 😕 😖 😗 😘 😙 😚 😛 😜 😝 😞 😟 😠 😡 😢 😣 😤 😥 😦 😧 😨 😩 😪 😫 😬 😭 😮 😯 😰 😱 😲 😳 😴 😵 😶 😷 😸 😹 😺 😻 😼 😽 😾 😿 🙀 🙁 🙂 🙃 🙄 🙅 🙆 🙇 🙈 🙉 🙊 🙋 🙌 🙍 🙎 🙏 👆 👇 👈 👉 👊 👋 👌 👍 👎 👏 👐 💪 ✌️ 👦 👧 👨 👩 👴 👵 👶 👷 👸 👻 👼 👽 👾 👿 💀 💩"),
        new Category(R.drawable.ic_emoji_nature,
                "🐀 🐁 🐂 🐃 🐄 🐅 🐆 🐇 🐈 🐉 🐊 🐋 🐌 🐍 🐎 🐏 🐐 🐑 🐒 🐓 🐔 🐕 🐖 🐗 🐘 🐙 🐚 🐛 🐜 🐝 🐞 🐟 🐠 🐡 🐢 🐣 🐤 🐥 🐦 🐧 🐨 🐩 🐪 🐫 🐬 🐭 🐮 🐯 🐰 🐱 🐲 🐳 🐴 🐵 🐶 🐷 🐸 🐹 🐺 🐻 🐼 🌱 🌲 🌳 🌴 🌵 🌶 🌷 🌸 🌹 🌺 🌻 🌼 🌽 🌾 🌿 🍀 🍁 🍂 🍃 ☀️ ⛅ ☁️ 🌈 ❄️ ⚡ 🌙 ⭐"),
        new Category(R.drawable.ic_emoji_food,
                "🍅 🍆 🍇 🍈 🍉 🍊 🍋 🍌 🍍 🍎 🍏 🍐 🍑 🍒 🍓 🍔 🍕 🍖 🍗 🍘 🍙 🍚 🍛 🍜 🍝 🍞 🍟 🍠 🍡 🍢 🍣 🍤 🍥 🍦 🍧 🍨 🍩 🍪 🍫 🍬 🍭 🍮 🍯 🍰 🍱 🍲 🍳 🍴 🍵 🍶 🍷 🍸 🍹 🍺 🍻 🍼 ☕"),
        new Category(R.drawable.ic_emoji_activities,
                "🎀 🎁 🎂 🎃 🎄 🎅 🎆 🎇 🎈 🎉 🎊 🎋 🎌 🎍 🎎 🎏 🎐 🎑 🎒 🎓 🎠 🎡 🎢 🎣 🎤 🎥 🎦 🎧 🎨 🎩 🎪 🎫 🎬 🎭 🎮 🎯 🎰 🎱 🎲 🎳 🎴 🎵 🎶 🎷 🎸 🎹 🎺 🎻 🎼 🎽 🎾 🎿 🏀 🏁 🏂 🏃 🏄 🏆 🏇 🏈 🏉 🏊 ⚽ ⚾ ⛳"),
        new Category(R.drawable.ic_emoji_travel,
                "🚀 🚁 🚂 🚃 🚄 🚅 🚆 🚇 🚈 🚉 🚊 🚋 🚌 🚍 🚎 🚏 🚐 🚑 🚒 🚓 🚔 🚕 🚖 🚗 🚘 🚙 🚚 🚛 🚜 🚝 🚞 🚟 🚠 🚡 🚢 🚣 🚤 ✈️ ⛵ 🏠 🏡 🏢 🏣 🏤 🏥 🏦 🏧 🏨 🏩 🏪 🏫 🏬 🏭 🏮 🏯 🏰 ⛪ ⛲ ⛺ 🗻 🗼 🗽 🗾 🗿 🌋 🌍 🌎 🌏"),
        new Category(R.drawable.ic_emoji_objects,
                "⌚ ⌛ ☎️ 💰 💱 💲 💳 💴 💵 💶 💷 💸 💹 💺 💻 💼 💽 💾 💿 📀 📁 📂 📃 📄 📅 📆 📇 📈 📉 📊 📋 📌 📍 📎 📏 📐 📑 📒 📓 📔 📕 📖 📗 📘 📙 📚 📛 📜 📝 📞 📟 📠 📡 📢 📣 📤 📥 📦 📧 📨 📩 📪 📫 📬 📭 📮 📯 📰 📱 📲 📳 📴 📵 📶 📷 📸 📹 📺 📻 📼 🔋 🔌 🔍 🔎 🔏 🔐 🔑 🔒 🔓 🔔 🔕 🔖 🔗 🔘 🔙 🔚 🔛 🔜 🔝 🔞 🔟 🔠 🔡 🔢 🔣 🔤 🔥 🔦 🔧 🔨 🔩 🔪 🔫 🔬 🔭 🔮"),
        new Category(R.drawable.ic_emoji_symbols,
                "❤️ 💓 💔 💕 💖 💗 💘 💙 💚 💛 💜 💝 💞 💟 💠 💢 💤 💥 💦 💧 💨 💫 💬 💭 💮 💯 ♈ ♉ ♊ ♋ ♌ ♍ ♎ ♏ ♐ ♑ ♒ ♓ 🔀 🔁 🔂 🔃 🔄 🔅 🔆 🔇 🔈 🔉 🔊 ✅ ✔️ ✖️ ❌ ❓ ❗ ➕ ➖ ➗ ⭕"),
        new Category(R.drawable.ic_emoji_flags,
                "🇯🇵 🇰🇷 🇩🇪 🇨🇳 🇺🇸 🇫🇷 🇪🇸 🇮🇹 🇷🇺 🇬🇧 🇧🇷 🇨🇦 🇮🇳 🇲🇽 🇦🇺 🇳🇱 🇸🇪 🇳🇴 🇩🇰 🇫🇮 🇨🇭 🇦🇹 🇧🇪 🇵🇹 🇬🇷 🇹🇷 🇵🇱 🇺🇦 🇮🇪 🇦🇷 🇨🇱 🇿🇦 🇪🇬 🇸🇦 🇮🇱 🇹🇭 🇻🇳 🇮🇩 🇵🇭 🇳🇿")
    };

    /**
     * Holds one scroll position per category, indexed the same way as categories, so switching
     * categories never loses another category's place.
     */
    private final int[] positions = new int[categories.length];
    private final OnEmojiClickListener listener;
    /**
     * Starts on the first non-recent category until restoreState picks another.
     */
    private int selected = 1;

    public EmojiAdapter(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the view, so it is meant for filling the list before display;
     * updateRecentEmojis is the variant that refreshes.
     */
    public void setRecentEmojis(List<String> list) {
        categories[0].emojis.clear();
        categories[0].emojis.addAll(list);
    }

    public void updateRecentEmojis(List<String> list) {
        setRecentEmojis(list);
        // Only a visible recents list needs a redraw; other categories are unaffected by the
        // change.
        if (selected == 0) {
            notifyDataSetChanged();
        }
    }

    public void restoreState(String state) {
        // Without a saved state the recents open when there are any.
        selected = categories[0].emojis.isEmpty() ? 1 : 0;
        // For "2:0,5,10" this sets selected to 2 and positions 0 to 2 to 0, 5 and 10. A null
        // state, "3" with no colon part, or a non-numeric field throws and is caught. Positions
        // parsed before the failing field are kept.
        try {
            String[] parts = state.split(":");
            int sel = Integer.parseInt(parts[0]);
            String[] pos = parts[1].split(",");
            for (int i = 0; i < pos.length && i < positions.length; i++) {
                positions[i] = Integer.parseInt(pos[i]);
            }
            // An out-of-range index leaves the recents-or-first default, although the positions
            // were already applied.
            if (sel >= 0 && sel < categories.length) {
                selected = sel;
            }
        } catch (RuntimeException e) {
            // empty or unreadable state: keep the defaults
        }
    }

    public String saveState() {
        // With all nine categories at zero and the second one selected this yields
        // "1:0,0,0,0,0,0,0,0,0", which restoreState reads back.
        StringBuilder sb = new StringBuilder().append(selected).append(':');
        for (int i = 0; i < positions.length; i++) {
            sb.append(i == 0 ? "" : ",").append(positions[i]);
        }
        return sb.toString();
    }

    public int getCategoryPosition() {
        return positions[selected];
    }

    public void setCategoryPosition(int position) {
        // Negative offsets are clamped, so -1 is stored as 0.
        positions[selected] = Math.max(position, 0);
    }

    public Category[] getCategories() {
        return categories;
    }

    public int getSelectedCategory() {
        return selected;
    }

    /** Shows the category and returns the adapter position it was left at. */
    public int selectCategory(int index) {
        // The index is not range-checked, so callers must pass a valid category.
        selected = index;
        // The whole list is swapped, so no finer change notification fits.
        notifyDataSetChanged();
        return positions[selected];
    }

    @Override
    public int getItemCount() {
        return categories[selected].emojis.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // Each cell is a 48dp square, so the grid layout decides how many fit per row.
        int size = LocaleManager.dpToPx(parent.getContext(), 48);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emoji is read back from the tapped view's text, so the listener gets exactly
                // what that cell was last bound to.
                listener.onEmojiClick(EmojiAdapter.this, ((TextView) v).getText().toString());
            }
        });
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView).setText(categories[selected].emojis.get(position));
    }
}
