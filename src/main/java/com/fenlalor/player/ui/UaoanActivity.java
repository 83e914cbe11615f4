/*
 * Hosts the main screen, made of a ViewPager2 that the UaoanViewPager2 helper fills with three
 * fragments (home, type, wode) and a TabBarView whose three tabs switch its pages. Tabs and pages
 * share the indices 0 to 2, so the order of the addFragment calls must match the order in which
 * tabs are added to the list. After the UI is built, FenlaLorTv.setUpdate and setContent are
 * called with this activity.
 */
package com.fenlalor.player.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.kongzue.tabbar.Tab;
import com.kongzue.tabbar.TabBarView;
import com.kongzue.tabbar.interfaces.OnTabChangeListener;
import com.fenlalor.player.R;
import com.fenlalor.player.app.FenlaLorTv;
import com.fenlalor.player.fragmenu.HomeFragment;
import com.fenlalor.player.fragmenu.TypeFragment;
import com.fenlalor.player.fragmenu.WodeFragment;
import com.fenlalor.player.tool.ViewPager2.UaoanViewPager2;
import com.fenlalor.player.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class UaoanActivity extends BaseActivity {

    /**
     * Helper whose fluent chain starts with newFragment, collects fragments with addFragment and
     * then hands them to the pager through setAdapter.
     */
    private UaoanViewPager2 vp = new UaoanViewPager2();
    private ViewPager2 viewPager2;
    private TabBarView tabbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uaoan);
        viewPager2 = findViewById(R.id.pager2);
        tabbar = findViewById(R.id.tabbar);
        // setNoScroll is applied to the pager, and an offscreen limit of 3 keeps all three pages
        // alive at the same time.
        vp.newFragment()
                .addFragment(new HomeFragment())
                .addFragment(new TypeFragment())
                .addFragment(new WodeFragment())
                .setAdapter(viewPager2, this)
                .setNoScroll(viewPager2)
                .setOffscreenPageLimit(viewPager2, 3);
        tabbar.setFocusColor(Color.RED);//图标/字体选中颜色
        tabbar.setNormalColor(Color.parseColor("#994B4B4B"));//图标/字体默认颜色
        // The text size is passed as pixels converted from 14dp by dp2px.
        tabbar.setTextSize(dp2px(14));
        tabbar.setTabClickBackground(TabBarView.TabClickBackgroundValue.GRAY);
        tabbar.setNoSelect(false);//是否不设置点击焦点选中变化
        tabbar.setNoDyeing(false);//是否不设置图标染色（显示为图标原色）
        List<Tab> list = new ArrayList<>();
        list.add(new Tab(this,"首页", R.mipmap.home));
        list.add(new Tab(this,"分类", R.mipmap.type));
        list.add(new Tab(this,"我的", R.mipmap.wode));
        tabbar.setTab(list);
        tabbar.setOnTabChangeListener(new OnTabChangeListener() {
            @Override
            public boolean onTabChanged(View holder, int index) {
                // Each tab index selects the page with the same index, and an index outside 0 to 2
                // changes no page.
                if(index == 0){
                    vp.setCurrentItems(viewPager2,0);
                }
                if(index == 1){
                    vp.setCurrentItems(viewPager2,1);
                }
                if(index == 2){
                    vp.setCurrentItems(viewPager2,2);
                }
                return false;
            }
        });
        // Tab 0 is marked as focused so that the tab bar matches the pager's first page at launch.
        tabbar.setNormalFocusIndex(0);
        FenlaLorTv.setUpdate(this,false);
        FenlaLorTv.setContent(this);
    }
    /**
     * Converts dp to pixels using the screen density, so 14dp at density 2.0 gives 28 px, and the
     * int cast drops any fraction.
     */
    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
