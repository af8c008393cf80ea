package vn.ixlavel.myassistant

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.MaterialToolbar

/** The user guide screen (activity_user_guide); the full guide opens as a web page. */
class UserGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_user_guide)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val bottomBar = findViewById<View>(R.id.bottomBar)
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.userGuideRoot), GuideWindowInsetsListener(this, toolbar, bottomBar)
        )
        toolbar.setNavigationOnClickListener(UserGuideClickListener(this, 0))
        findViewById<View>(R.id.btnCloseGuide).setOnClickListener(UserGuideClickListener(this, 1))
        findViewById<View>(R.id.btnFullGuide).setOnClickListener(UserGuideClickListener(this, 2))
    }

    fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    companion object {
        const val NONE = 0
    }
}
