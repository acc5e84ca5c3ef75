/*
 * Screen that offers an app update, taking the store URL from the "playStoreUrl" intent extra. The
 * update button opens that URL in a viewing app and finishes. The ignore button and the back key
 * both return RESULT_OK with "isAppUpdate" false to the caller. Both buttons need an internet
 * connection; without one they show a message and the screen stays open.
 */
package com.pelvatix.verizonidauth.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelvatix.verizonidauth.R;
import com.pelvatix.verizonidauth.utils.InternetNetworkUtil;

public class AppVersionActivity  extends BiometricActivity{
    private String  playStoreUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_version);
        getIntentValue();
    }

    public void updateBtnClicked(View view) {
        if(InternetNetworkUtil.isInternetConnected(AppVersionActivity.this)){
            goToPlayStore(playStoreUrl);
            finish();
        }
        else{
            InternetNetworkUtil.showInternetMessage(AppVersionActivity.this);
        }
    }

    public void ignoredBtnClicked(View view) {
        if(InternetNetworkUtil.isInternetConnected(AppVersionActivity.this)){
            ignoreTheAppUpdate();
        }
        else{
            InternetNetworkUtil.showInternetMessage(AppVersionActivity.this);
        }
    }

    @Override
    public void onBackPressed(){
        // Back does not call super, so leaving this way gives the caller the same result as the
        // ignore button.
        ignoreTheAppUpdate();
    }

    private void getIntentValue() {

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // With no extras, playStoreUrl stays as its field default.
        if(b != null) {
            playStoreUrl = b.getString("playStoreUrl");
        }
    }

    private void goToPlayStore(String playStoreUrl){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(playStoreUrl));
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task, and this screen finishes right
        // after launching it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    private void ignoreTheAppUpdate(){
        // The caller reads "isAppUpdate" from this result to learn that the update was skipped.
        Intent intent=new Intent();
        intent.putExtra("isAppUpdate", false);
        setResult(RESULT_OK ,intent);
        finish();
    }
}
