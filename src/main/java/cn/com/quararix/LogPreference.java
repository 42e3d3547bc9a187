/*
 * Settings entry whose view is a vertical layout holding one centred button labelled with the
 * EXPORT_LOG_TEXT string. onCreateView builds the button and onBindView attaches its click
 * handler. Each tap calls LogUtility.zipLogAndSendMail with the context given to the constructor.
 */
package cn.com.quararix;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.quararix.core.Config;
import cn.com.quararix.core.LogUtility;

class LogPreference extends Preference {
    Context context;
    /**
     * Replaced on each onCreateView; onBindView uses the latest one, so it depends on onCreateView
     * having run first.
     */
    private Button button;

    public LogPreference(final Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sizes are fixed: width 400 and top margin 100 in pixels, text size 16 in sp, the TextView
     * default unit.
     */
    private Button createButton(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.topMargin = 100;
        button = new Button(context);
        button.setBackgroundResource(R.drawable.shape);
        String surveyText = Config.getInstance().getCurrentContext().getString(R.string.EXPORT_LOG_TEXT);
        button.setText(surveyText);
        button.setWidth(400);
        button.setTextSize(16);
        button.setTextColor(Color.WHITE);
        button.setLayoutParams(params);
        return button;
    }

    protected View onCreateView(final ViewGroup parent) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        createButton(context);
        layout.addView(button);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) { 
            	LogUtility.zipLogAndSendMail(context);
            }
        });
    }

}
