package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.backup.LicenseChecker;
import app.base.BaseActivity;
import app.drawable.StringResources;
import c.e.a.errors.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/** The products screen that the purchase prompt and the menu open: lists the products; a tap starts the purchase. */
public class ApActivity extends BaseActivity implements LicenseChecker.UpdateListener {
    private LicenseChecker licenseChecker;
    private final List<SkuDetails> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(StringResources.products);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> licenseChecker.launchPurchase(this, items.get(position).getSku()));
        setContentView(list);
        licenseChecker = new LicenseChecker(getApplicationContext());
        licenseChecker.setListener(this);
        licenseChecker.initBilling();
        onUpdate();
    }

    @Override
    public void onUpdate() {
        items.clear();
        adapter.clear();
        for (SkuDetails item : licenseChecker.getUnownedItems()) {
            items.add(item);
            adapter.add(item.getTitle());
        }
        for (SkuDetails item : licenseChecker.getOwnedItems()) {
            items.add(item);
            adapter.add(item.getTitle() + " - " + getString(StringResources.purchased));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!licenseChecker.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        licenseChecker.clearListener();
        licenseChecker.dispose();
        super.onDestroy();
    }
}
