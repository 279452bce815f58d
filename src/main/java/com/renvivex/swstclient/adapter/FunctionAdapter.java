/*
 * Backs a grid of square function entries, each showing a title and an icon, and decides for each
 * entry whether it can be clicked. An entry is enabled when the server is registered or the entry
 * is supported; shared web-app entries also need their appId in the active-session set. Enabled
 * state and the video indicator are pushed as partial payloads, so icons are not reloaded. The
 * constructor starts a permanent watch on registration state, and removeObserver ends it.
 * registerObserver must be called before audio/video bus events toggle the playing animation on
 * the "av_list_entrance" entry.
 */
package com.renvivex.swstclient.adapter;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.ProtocolConstant;
import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.AppConfig;
import com.renvivex.swstclient.R;
import com.renvivex.swstclient.model.FunctionInfo;
import com.renvivex.swstclient.module.av.activity.AVActivity;
import com.renvivex.swstclient.module.av.logic.AVLogic;
import com.renvivex.swstclient.module.base.component.Component;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.ActionEvent;
import com.renvivex.swstclient.module.base.component.action.ConnectServerAction;
import com.renvivex.swstclient.module.base.util.ClickThrottle;
import com.renvivex.swstclient.module.base.util.ToastUtils;
import com.renvivex.swstclient.view.SquareLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FunctionAdapter extends RecyclerView.Adapter<FunctionAdapter.ItemViewHolder> implements Component {

    private static final String TAG = "FunctionAdapter";

    // 数据集
    private List<FunctionInfo> items;
    /**
     * Used for inflation, resources, image loading and toasts, and kept for the adapter's whole
     * life.
     */
    private Context context;
    private LayoutInflater inflater;
    // 点击事件监听器
    private OnItemClickListener itemClickListener;

    /**
     * The holder last bound to the av entry. startPlaying and resetDisplay only check it for null
     * and log it; the indicator itself is updated through payloads.
     */
    private ItemViewHolder videoHolder;
    /**
     * A single animation drawable shared by every bind of the av indicator, so starting or
     * stopping it here affects whatever view currently shows it.
     */
    private AnimationDrawable playingAnimation;

    /**
     * While true, a server exit still resets the indicator but shows no toast.
     */
    private boolean paused;

    /**
     * 服务注册状态
     */
    private boolean serverRegistered = false;

    /**
     * 存在活动会话的App集合（appId）
     */
    private final Set<String> activeAppIds = new HashSet<>();

    /**
     * The event-bus subscription. When it is non-null and not disposed, registerObserver treats
     * the adapter as already subscribed.
     */
    private Disposable disposable;

    /**
     * Held in a field so that removeObserver passes LiveData the same instance that observeForever
     * received; a fresh method reference would not match.
     */
    private final Observer<Boolean> serverRegisteredObserver = this::onServerRegisteredChanged;

    // 点击事件接口
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    // 设置点击监听器的方法
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * The list is copied into a new ArrayList, so later changes to the caller's list do not reach
     * the adapter until setItems is called.
     */
    public FunctionAdapter(Context context, List<FunctionInfo> items) {
        this.context = context;

        inflater = LayoutInflater.from(context);

        this.items = items != null ? new ArrayList<>(items) : new ArrayList<>();

        // The resource is cast to AnimationDrawable, so it must be an animation-list drawable or
        // construction fails.
        playingAnimation = (AnimationDrawable) AppCompatResources.getDrawable(this.context, R.drawable.list_img_jingyan);

        // 订阅服务注册状态变化
        AppConfig.getInstance().serverRegisteredLiveData.observeForever(serverRegisteredObserver);

        // 初始化时刷新所有 item 的启用状态
        refreshAllItems();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns null for any position outside the list instead of throwing.
     */
    public FunctionInfo getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * A full bind, used when there is no payload; it loads the image and recomputes every piece of
     * state.
     */
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

        bindItem(holder, position);
    }

    /**
     * 有 payload 时只局部更新 enabled 状态或播放标识，避免重走图片加载
     */
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payloads, the base RecyclerView implementation forwards to the two-argument
        // onBindViewHolder, which means a full bindItem.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        // A position past the end, or a null entry, leaves the reused view unchanged.
        FunctionInfo item = position < items.size() ? items.get(position) : null;
        if (item == null) {
            return;
        }
        // RecyclerView can merge several pending payloads into one list, so each is applied in
        // order. A Boolean sets the enabled look, while "video_indicator" is honoured only on the
        // av entry and re-reads the global playing flag.
        for (Object payload : payloads) {
            if (payload instanceof Boolean) {
                holder.applyEnabled((Boolean) payload);
            } else if ("video_indicator".equals(payload) && "av_list_entrance".equals(item.getFunctionId())) {
                if (AppConfig.getInstance().isVideoPlaying()) {
                    holder.videoIndicator.setVisibility(View.VISIBLE);
                    holder.videoIndicator.setImageDrawable(playingAnimation);
                } else {
                    holder.videoIndicator.clearAnimation();
                    holder.videoIndicator.setImageDrawable(null);
                    holder.videoIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Null entries, or positions past the end, are drawn as an empty cell that cannot be touched,
     * so padding slots in the grid stay inert.
     */
    private void bindItem(ItemViewHolder holder, int position) {
        SquareLayout squareLayout = (SquareLayout) holder.itemView;
        // The cell's width-to-height ratio comes from a string resource parsed as a float, so that
        // resource must hold a numeric string.
        squareLayout.setWidthHeightRatio(Float.parseFloat(context.getResources().getString(R.string.designated_ratio_half)));
        if (position < items.size() && items.get(position) != null) {

            FunctionInfo item = items.get(position);
            holder.titleView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.titleView.setText(item.getName());

            // 使用Glide加载在线图片或Drawable资源
            String iconUrl = item.getIconUrl();
            // A null or empty URL falls back to the local drawable. With a URL, an icon id of 0
            // makes both the placeholder and the error image use the generic placeholder.
            if (iconUrl != null && !iconUrl.isEmpty()) {
                // 有在线图片URL，使用Glide加载
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(item.getIcon() != 0 ? item.getIcon() : R.drawable.ic_function_placeholder)
                        .error(item.getIcon() != 0 ? item.getIcon() : R.drawable.ic_function_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop();

                Glide.with(context)
                        .load(iconUrl)
                        .apply(requestOptions)
                        .into(holder.iconView);  // 设置到ImageView
            } else {
                // 没有在线图片URL，使用原来的Drawable资源
                holder.iconView.setImageResource(item.getIcon());
            }
            // The view id comes from the entry's hash, which gives each cell its own view id.
            holder.itemView.setId(item.getIdHash());

            if ("av_list_entrance".equals(item.getFunctionId())) {
                // The last bound av entry holder is kept; until the av entry has been bound,
                // startPlaying and resetDisplay only set the playing flag.
                videoHolder = holder;
                if (AppConfig.getInstance().isVideoPlaying()) {
                    holder.videoIndicator.setVisibility(View.VISIBLE);
                    holder.videoIndicator.setImageDrawable(playingAnimation);
                } else {
                    holder.videoIndicator.clearAnimation();
                    holder.videoIndicator.setImageDrawable(null);
                    holder.videoIndicator.setVisibility(View.GONE);
                }
            }

            // 计算启用状态：
            // 1) 普通应用：服务已注册或该功能本身支持即可
            // 2) webApp：还需该 AppId 存在活动会话才启用
            boolean isEnabled = serverRegistered || item.isSupported();
            if (item.getCommandType() == ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP) {
                String appId = item.getFunctionId();
                boolean isActive = activeAppIds.contains(appId);
                // 需同时满足上述条件且该 App 存在活动会话，才能点击
                isEnabled = isEnabled && isActive;
                XLog.debug(TAG, "WebApp entry: appId=" + appId + ", isSessionActive=" + isActive + ", isEnabled=" + isEnabled);
            }

            XLog.debug(TAG, "mIsServerRegistered: " + serverRegistered + ", isEnabled: " + isEnabled + ", name: " + item.getName());
            // The enabled state is applied on every full bind, so a recycled holder never keeps
            // the previous item's look.
            holder.applyEnabled(isEnabled);
            squareLayout.setTouchable(true);
        } else {
            squareLayout.setTouchable(false);
            holder.titleView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
        }
    }

    @Override
    @NonNull
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is not attached to the parent here; RecyclerView attaches it itself.
        View v = inflater.inflate(R.layout.item_multifun_square, parent, false);
        ItemViewHolder holder = new ItemViewHolder(v);
        // 初始化 View 引用
        holder.titleView = v.findViewById(R.id.tv_multifun_title);
        holder.iconView = v.findViewById(R.id.iv_multifun_icon);
        holder.videoIndicator = v.findViewById(R.id.iv_playing);

        // 设置点击事件，通过 ViewHolder 获取真实位置
        v.setOnClickListener(view -> onItemClicked(holder, view));
        return holder;
    }

    /**
     * Reached only from "AVLogic.action_receive_response" events. Command 109 writes the static
     * AVLogic state, and 113 or 110 clear the playing indicator.
     */
    private void handleCommand(Message msg) {
        byte commandId = msg.getCommandId();
        if (109 == commandId) {
            AVLogic.avState = 1;
        } else if (113 == commandId || 110 == commandId) {
            resetDisplay();
        }
    }

    /**
     * 订阅事件
     */
    @Override
    public void registerObserver() {
        // Only these action names are delivered to the consumer below, and each one is handled by
        // a case in the switch.
        String[] actions = {
                "AVLogic.action_av_play_response",
                "AVLogic.action_receive_response",
                "AVLogic.action_av_transmission_response",
                "AVLogic.action_av_progress_change_response",
                "AVLogic.action_av_exit",
                "AVLogic.server_exit",
                "AVLogic.action_av_finish_exit",
                "AVLogic.action_av_failed"
        };
        // Stops a second subscription that would handle every event twice. After removeObserver
        // disposes the subscription, this check lets a new one be made.
        if (disposable != null && !disposable.isDisposed()) {
            return;
        }
        // Delivery moves to the main thread because every handler changes views or notifies the
        // adapter.
        disposable = EventBus.observe(ActionEvent.class, actions).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ActionEvent>() {
            @Override
            public void accept(ActionEvent event) throws Exception {
                switch (event.getAction()) {
                    case "AVLogic.action_receive_response":
                        Message msg = event.getMessage();
                        handleCommand(msg);
                        break;
                    case "AVLogic.action_av_failed":
                    case "AVLogic.action_av_exit":
                        resetDisplay();
                        break;
                    case "AVLogic.server_exit":
                        resetDisplay();
                        // Only an arg1 of 2 produces the server-closed toast; any other value just
                        // resets the indicator.
                        if (event.getArg1() == 2) {
                            if (!paused) {
                                ToastUtils.show(context, R.string.video_board_server_close);
                            }
                        }
                        break;
                    case "AVLogic.action_av_play_response":
                        // Only an arg2 equal to "success" starts the animation; null or any other
                        // text resets it.
                        if ("success".equals(event.getArg2())) {
                            startPlaying();
                        } else {
                            resetDisplay();
                        }
                        break;
                    case "AVLogic.action_av_transmission_response":
                        if (!"success".equals(event.getArg2())) {
                            resetDisplay();
                        }
                        break;
                    case "AVLogic.action_av_progress_change_response":
                        if (!"success".equals(event.getArg2())) {
                            resetDisplay();
                        }
                        break;
                    // Besides resetting, it asks the connect-server logic to reduce its window
                    // count, then detaches and clears the static AVActivity.avLogic, so a later
                    // session starts with no logic instance.
                    case "AVLogic.action_av_finish_exit":
                        resetDisplay();
                        EventBus.getInstance().post(new ConnectServerAction<>("ConnectServerLogic.action_reduce_window_num"));
                        if (AVActivity.avLogic != null) {
                            AVActivity.avLogic.removeObserver();
                            AVActivity.avLogic = null;
                        }
                        break;
                }
            }
        });
    }

    /**
     * 注销事件
     */
    @Override
    public void removeObserver() {
        // The disposed reference is kept, which lets registerObserver subscribe again afterwards;
        // the registration-state observer that the constructor added is let go for good.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        AppConfig.getInstance().serverRegisteredLiveData.removeObserver(serverRegisteredObserver);
    }

    /**
     * The global playing flag is cleared before the holder check, so an av entry bound later shows
     * no indicator even if this ran first.
     */
    public void resetDisplay() {
        AppConfig.getInstance().setVideoPlaying(false);
        if (videoHolder == null) {
            return;
        }
        // The animation is hidden and stopped, and the indicator item is refreshed by payload,
        // not rebound.
        playingAnimation.setVisible(false, true);
        XLog.debug(TAG, "resetDisplay: " + videoHolder.hashCode());
        playingAnimation.stop();
        refreshVideoIndicator();
    }

    // 标记为暂停状态（暂停时服务端退出不提示）
    public void pause() {
        paused = true;
    }

    // 取消暂停状态
    public void resume() {
        paused = false;
    }

    /**
     * Compares the old and new lists for setItems. Entries match by functionId, and visible
     * content decides whether a matched entry is rebound.
     */
    private static class FunctionDiffCallback extends DiffUtil.Callback {

        private final List<FunctionInfo> oldList;
        private final List<FunctionInfo> newList;

        FunctionDiffCallback(List<FunctionInfo> oldList, List<FunctionInfo> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }


        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            FunctionInfo oldInfo = oldList.get(oldItemPosition);
            FunctionInfo newInfo = newList.get(newItemPosition);
            // A null entry or null functionId never matches, so such entries are dispatched as a
            // removal plus an insertion rather than a change.
            return oldInfo != null && newInfo != null
                    && oldInfo.getFunctionId() != null && newInfo.getFunctionId() != null
                    && oldInfo.getFunctionId().equals(newInfo.getFunctionId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            FunctionInfo oldInfo = oldList.get(oldItemPosition);
            FunctionInfo newInfo = newList.get(newItemPosition);
            
            if (oldInfo == null || newInfo == null) {
                // Two nulls count as equal contents; one null and one entry do not.
                return oldInfo == newInfo;
            }
            
            // 比较可见内容：名称、图标、图标URL、命令类型
            // 不比较 supported
            boolean sameName = oldInfo.getName().equals(newInfo.getName());
            boolean sameIcon = oldInfo.getIcon() == newInfo.getIcon();
            // Both null URLs count as equal. Otherwise equality is tested from the old URL, so a
            // null old URL against a non-null new one is a change.
            boolean sameIconUrl = (oldInfo.getIconUrl() == null && newInfo.getIconUrl() == null) ||
                    (oldInfo.getIconUrl() != null && oldInfo.getIconUrl().equals(newInfo.getIconUrl()));
            boolean sameCommandType = oldInfo.getCommandType() == newInfo.getCommandType();
            
            return sameName && sameIcon && sameIconUrl && sameCommandType;
        }

    }

    /**
     * The view fields are filled in onCreateViewHolder right after construction, and applyEnabled
     * depends on them.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView,videoIndicator;
        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Enabled text uses the title colour selector so it can react to state; disabled text uses
         * one fixed grey colour. The icon only gets its enabled flag.
         */
        void applyEnabled(boolean enabled) {
            XLog.debug("ViewHolder", "setEnabled: " + enabled);
            titleView.setEnabled(enabled);
            if (enabled) {
                titleView.setTextColor(ResourcesCompat.getColorStateList(
                        titleView.getContext().getResources(), R.color.selector_multifun_title, null));
            } else {
                titleView.setTextColor(ResourcesCompat.getColor(
                        titleView.getContext().getResources(), R.color.color_FF72808B, null));
            }
            iconView.setEnabled(enabled);
        }
    }

    /**
     * The old items are snapshotted before replacement, and the new list is a private copy, so the
     * diff compares two stable lists.
     */
    public void setItems(List<FunctionInfo> newItems) {
        List<FunctionInfo> oldItems = new ArrayList<>(this.items);
        this.items = newItems != null ? new ArrayList<>(newItems) : new ArrayList<>();
        
        // 使用DiffUtil计算差异并更新
        FunctionDiffCallback diffCallback = new FunctionDiffCallback(oldItems, this.items);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        diffResult.dispatchUpdatesTo(this);
        
        // 刷新完成后，立即刷新所有 item 的启用状态
        refreshAllItems();
    }

    /**
     * 处理服务注册状态变化
     */
    private void onServerRegisteredChanged(Boolean registered) {
        // 刷新所有 item 的启用状态
        refreshAllItems();
    }

    /**
     * 设置当前存在活动会话的 AppId 集合，并刷新状态有变化的 item
     */
    public void replaceActiveApps(Set<String> appIds) {
        // Snapshot of the set before it is replaced. Only entries whose membership changes are
        // refreshed afterwards, and null clears every active app.
        Set<String> previous = new HashSet<>(activeAppIds);
        activeAppIds.clear();
        if (appIds != null) {
            activeAppIds.addAll(appIds);
        }
        diffActiveSessions(previous, activeAppIds);
    }

    public void addActiveApp(String appId) {
        if (appId == null) {
            return;
        }
        // Set.add returns false for an appId already present, so repeated adds cause no refresh.
        if (activeAppIds.add(appId)) {
            refreshItemForApp(appId, true);
        }
    }

    public void removeActiveApp(String appId) {
        if (appId == null) {
            return;
        }
        // Removing an appId that is not present does nothing.
        if (activeAppIds.remove(appId)) {
            refreshItemForApp(appId, false);
        }
    }

    /**
     * Worked example: previous {a, b} and current {b, c} notify the entries for a (now disabled)
     * and c (now enabled); b is untouched. Only entries of command type 22 are checked, and the
     * stored registration flag is used.
     */
    private void diffActiveSessions(Set<String> previous, Set<String> current) {
        for (int i = 0; i < items.size(); i++) {
            FunctionInfo item = items.get(i);
            if (item == null || item.getCommandType() != 22) {
                continue;
            }
            String appId = item.getFunctionId();
            boolean wasActive = previous.contains(appId);
            boolean isActive = current.contains(appId);
            if (wasActive != isActive) {
                boolean enabled = (serverRegistered || item.isSupported()) && isActive;
                notifyItemChanged(i, enabled);
            }
        }
    }

    /**
     * Stops at the first entry with that appId, so a second entry with the same id is not
     * refreshed here.
     */
    private void refreshItemForApp(String appId, boolean isActive) {
        for (int i = 0; i < items.size(); i++) {
            FunctionInfo item = items.get(i);
            if (item == null || item.getCommandType() != 22) {
                continue;
            }
            if (appId.equals(item.getFunctionId())) {
                boolean enabled = (serverRegistered || item.isSupported()) && isActive;
                notifyItemChanged(i, enabled);
                break;
            }
        }
    }
    
    /**
     * 刷新所有 item 的启用状态
     */
    private void refreshAllItems() {
        // The flag is read again from AppConfig, so this is the point where the stored value
        // catches up with registration changes.
        serverRegistered = AppConfig.getInstance().isServerRegistered();
        // 为所有 item 创建 payload 来只更新 enabled 状态，避免完全重新绑定
        for (int i = 0; i < items.size(); i++) {
            FunctionInfo item = items.get(i);
            if (item != null) {
                // 计算启用状态：
                // 1) 普通应用：服务已注册或该功能本身支持即可
                // 2) webApp：还需该 AppId 存在活动会话才启用
                boolean isEnabled = serverRegistered || item.isSupported();
                if (item.getCommandType() == ProtocolConstant.SharedWebApp.COMMAND_TYPE_SHARED_WEBAPP) {
                    String appId = item.getFunctionId();
                    boolean isActive = activeAppIds.contains(appId);
                    // 需同时满足上述条件且该 App 存在活动会话，才能点击
                    isEnabled = isEnabled && isActive;
                }
                // Every non-null entry is notified even if its state did not change. The Boolean
                // payload is handled in the three-argument onBindViewHolder without reloading
                // images.
                notifyItemChanged(i, isEnabled);
            }
        }
    }

    /**
     * 刷新视频播放标识
     */
    private void refreshVideoIndicator() {
        // Only the first av entry is refreshed; the payload bind reads the global playing flag to
        // show or clear the indicator.
        for (int i = 0; i < items.size(); i++) {
            FunctionInfo item = items.get(i);
            if (item != null && "av_list_entrance".equals(item.getFunctionId())) {
                notifyItemChanged(i, "video_indicator");
                break;
            }
        }
    }

    /**
     * 开始播放动画并显示视频播放标识
     */
    private void startPlaying() {
        // The flag is set before the holder check, so an av entry bound later picks up the playing
        // state even if this call returned early.
        AppConfig.getInstance().setVideoPlaying(true);
        if (videoHolder == null) {
            return;
        }
        playingAnimation.setVisible(true, true);
        playingAnimation.start();
        XLog.debug(TAG, "startPlaying: " + videoHolder.hashCode());
        refreshVideoIndicator();
    }

    /**
     * 处理点击事件
     */
    private void onItemClicked(ItemViewHolder holder, View v) {
        // NO_POSITION occurs while the item is being removed or before layout catches up; such
        // clicks are dropped. ClickThrottle can also drop rapid repeats.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            if (itemClickListener != null && ClickThrottle.canClick()) {
                itemClickListener.onItemClick(position);
            }
        }
    }

    // 内部GridSpacingItemDecoration类
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Number of columns in the grid; the column of a cell is its position modulo this value.
         */
        private int spanCount;
        private int spacing;
        private int verticalSpacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, int verticalSpacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.verticalSpacing = verticalSpacing;
            this.includeEdge = false; // 边缘间距单独处理，不包含在此装饰器中
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The layout position, which a view being removed keeps (its adapter position is
            // NO_POSITION then, which would make the column negative).
            int position = parent.getChildLayoutPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = verticalSpacing; // 只在第一行上方添加垂直间距
                }

                outRect.bottom = verticalSpacing; // item bottom
            } else {
                // 仅处理网格内部间距，不处理边缘间距
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)

                if (position >= spanCount) { // 不是第一行
                    outRect.top = verticalSpacing; // item top
                }
            }
        }
    }
}
