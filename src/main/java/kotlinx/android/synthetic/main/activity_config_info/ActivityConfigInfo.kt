package kotlinx.android.synthetic.main.activity_config_info

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import rx.android.R

// The views of layout activity_config_info that ConfigInfoActivity uses (written in place of the
// retired kotlin-android-extensions accessors).
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.list: RecyclerView get() = findViewById(R.id.list)
