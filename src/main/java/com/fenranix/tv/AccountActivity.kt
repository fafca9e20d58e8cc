/*
 * Shows the signed-in user's account screen. The email comes straight from FirebaseAuth, while the
 * plan and expiry are filled in later from the user's document in the Firestore "users"
 * collection, read by uid. SubscriptionManager turns that snapshot into a status, and the status
 * picks the plan label and whether expiry comes from the trial start or a stored date. The logout
 * button signs out and replaces the whole task with LoginActivity.
 */
package com.fenranix.tv

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AccountActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseFirestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        val user = auth.currentUser
        val tvEmail = findViewById<TextView>(R.id.tv_user_email)
        val tvPlan = findViewById<TextView>(R.id.tv_user_plan)
        val tvExpiry = findViewById<TextView>(R.id.tv_expiry_date)
        val tvTrialInfo = findViewById<TextView>(R.id.tv_trial_info)
        val btnLogout = findViewById<Button>(R.id.btn_logout)

        tvEmail.text = user?.email ?: "Not signed in"

        // With no signed-in user no read is made, so the plan, expiry and trial views keep
        // whatever the layout gives them.
        if (user != null) {
            // Source.SERVER skips the local cache, so an offline device reaches the failure
            // listener instead of showing cached plan data.
            db.collection("users").document(user.uid).get(Source.SERVER)
                .addOnSuccessListener { snapshot ->
                    if (snapshot != null && snapshot.exists()) {
                        val status = SubscriptionManager.getStatusFromSnapshot(snapshot, this)
                        
                        // This is an expression over the enum with no else, so a new
                        // SubscriptionStatus constant will not compile until it gets a label here.
                        tvPlan.text = when (status) {
                            SubscriptionManager.SubscriptionStatus.PREMIUM -> "Plan: Premium"
                            SubscriptionManager.SubscriptionStatus.TRIAL -> "Plan: Trial"
                            SubscriptionManager.SubscriptionStatus.EXPIRED -> "Plan: Expired"
                            SubscriptionManager.SubscriptionStatus.DEVICE_LIMIT_REACHED -> "Plan: Device Limit Reached"
                        }

                        if (status == SubscriptionManager.SubscriptionStatus.TRIAL) {
                            tvTrialInfo.visibility = android.view.View.VISIBLE
                            tvTrialInfo.text = "3 days free trial active"
                            
                            // Expiry calculation for trial
                            val trialStart = snapshot.getTimestamp("trial_start")?.toDate()?.time ?: 0L
                            // The trial is fixed at three days: 3 × 24 × 60 × 60 × 1000 =
                            // 259,200,000 ms added to the start. If trial_start is missing, the
                            // start is 0, so the date shown is three days after the epoch.
                            val trialEnd = trialStart + (3 * 24 * 60 * 60 * 1000L)
                            val sdf = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                            tvExpiry.text = "Expires: ${sdf.format(Date(trialEnd))}"
                        } else {
                            tvTrialInfo.visibility = android.view.View.GONE
                            
                            val expiryDate = snapshot.getTimestamp("expiry_date")
                            if (expiryDate != null) {
                                val sdf = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                                tvExpiry.text = "Expires: ${sdf.format(expiryDate.toDate())}"
                            } else {
                                tvExpiry.text = "Expires: N/A"
                            }
                        }
                    }
                }
                .addOnFailureListener {
                    tvPlan.text = "Plan: Error loading"
                    tvExpiry.text = "Expires: Error loading"
                    tvTrialInfo.visibility = android.view.View.GONE
                }
        }

        btnLogout.setOnClickListener {
            auth.signOut()
            val intent = Intent(this, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the login screen
            // cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
