/*
 * Builds the About screen from product data that DigistatAboutReader loads from
 * "ProductVersion.bin", and picks a single-product or a suite layout from the registry state.
 * onCreateView inflates that layout and wires the license link. It then fills the version text for
 * the state, or falls back to setEmptySuite with the CE mark and black image hidden when there is
 * no data or the state is unknown. onViewCreated then pads the scroll container named by
 * getMainContainer with window insets on newer Android versions.
 */
package com.dorsaza.app.digistatgateway.ui.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.about.DigistatAboutReader
import com.brirotro.sdk.device3.AppInfo
import com.brirotro.sdk.product.ProductRegistry
import com.brirotro.sdk.util5.AssetReader

/**
 * Digistat About fragment
 */

class AboutFragment: DigistatGatewayBaseFragment() {
    private val TAG: String = AboutFragment::class.java.simpleName

    val aboutReader: DigistatAboutReader = DigistatAboutReader()

    /**
     * Id of the ScrollView that onViewCreated looks up to apply window insets.
     */
    override fun getMainContainer(): Int = R.id.content_about

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView: View
        val activity = getGatewayActivity()
        // The result may be null; a null result leads to the suite layout and the "product not
        // found" text below.
        var prodInfo = aboutReader.loadProduct("ProductVersion.bin", activity)

        // In debuggable builds the loaded data is dropped, so those builds always show the
        // not-found suite screen.
        if(AppInfo.isDebuggable(activity.baseContext))
            prodInfo = null

        // state 1 shows a single product, state 2 a suite
        if(prodInfo != null && prodInfo.state == ProductRegistry.STATE_SINGLE_PRODUCT) {
            rootView = inflater.inflate(R.layout.fragment_about, container, false)
        }
        else {
            // Used for the suite state, for null data and for any other state. This layout must
            // contain txtAboutVersionCare, txtAboutVersionDocs, imgCEMark and imgBlack, since
            // setEmptySuite and the suite branch look them up with no null checks.
            rootView = inflater.inflate(R.layout.fragment_about_suite, container, false)
        }

        // The demo-mode text is hidden for every state and both layouts.
        rootView.findViewById<TextView>(R.id.txtDemoMode).visibility = View.GONE

        val txtLicenseFile = rootView.findViewById<TextView>(R.id.txtAboutLicense)
        // The legal text is read on each click, not when the view is built; a null read shows an
        // error message instead of the license.
        txtLicenseFile.setOnClickListener {
            val licenseText = AssetReader.readRawResource(getGatewayActivity(), R.raw.legal)
            if(licenseText != null) {
                getGatewayActivity().showLicenseText(licenseText)
            }
            else {
                getGatewayActivity().showErrorMessage(getString(R.string.license_file_error))
            }
        }

        val txtAppVersion = rootView.findViewById<TextView>(R.id.txtAboutVersion)



        // Returns early with only the not-found text, so none of the state branches below runs on
        // null data.
        if(prodInfo == null) {
            setEmptySuite(txtAppVersion, rootView)
            rootView.findViewById<View>(R.id.imgCEMark).visibility = View.GONE
            rootView.findViewById<View>(R.id.imgBlack).visibility = View.GONE
            return rootView
        }

        if(prodInfo.state == ProductRegistry.STATE_SINGLE_PRODUCT){
            val settings = prodInfo.settings
            val versionText: String;
            // A nonempty UDI picks the five-argument template; an empty one picks the no-UDI
            // template with four arguments, leaving the UDI line out. Each argument is first
            // formatted through its own label string.
            if(settings.getUdi().length > 0) {
                versionText = getString(R.string.app_about_version).format(
                    (getString(R.string.app_about_description).format(settings.getDescription())),
                    (getString(R.string.app_about_revision).format(settings.getRevision())),
                    (getString(R.string.app_about_date).format(settings.getDate())),
                    (getString(R.string.app_about_udi).format(settings.getUdi())),
                    (getString(R.string.app_about_item_number).format(settings.getItemNumber())))
            }
            else {
                versionText = getString(R.string.app_about_version_no_udi).format(
                    (getString(R.string.app_about_description).format(settings.getDescription())),
                    (getString(R.string.app_about_revision).format(settings.getRevision())),
                    (getString(R.string.app_about_date).format(settings.getDate())),
                    (getString(R.string.app_about_item_number).format(settings.getItemNumber())))
            }

            txtAppVersion.text = versionText

            val txtAboutDesc = rootView.findViewById<TextView>(R.id.txtAboutDesc)
            // The instructions text is set only for a single product.
            txtAboutDesc.text = getString(R.string.app_about_instructions).format(settings.getInstructionsText())

        }
        else if(prodInfo.state == ProductRegistry.STATE_SUITE) {

            val imgCEMark = rootView.findViewById<View>(R.id.imgCEMark)
            val imgBlack = rootView.findViewById<View>(R.id.imgBlack)
            // The CE mark starts hidden here and is shown again only when a DigistatCare or
            // ConnectUs subproduct is found.
            imgCEMark.visibility = View.GONE
            val settings = prodInfo.settings
            var versionText: String;

            // An empty suite description selects the three-argument "noconf" template. The plain
            // description is passed unlabelled in both suite templates.
            if(settings.getSuiteDescription().isEmpty()) {
                versionText = getString(R.string.app_about_version_suite_noconf).format(
                    (settings.getDescription()),
                    (getString(R.string.app_about_revision).format(settings.getRevision())),
                    (getString(R.string.app_about_date).format(settings.getDate()))
                )

            }
            else {
                versionText = getString(R.string.app_about_version_suite).format(
                    (settings.getDescription()),
                    (getString(R.string.app_about_revision).format(settings.getRevision())),
                    (getString(R.string.app_about_date).format(settings.getDate())),
                    (getString(R.string.app_about_suite_description).format(settings.getSuiteDescription()))

                )
            }

            txtAppVersion.text = versionText

            val txtAppVersionSubProduct = rootView.findViewById<TextView>(R.id.txtAboutVersionCare)
            val txtAppVersionSubProductDocs = rootView.findViewById<TextView>(R.id.txtAboutVersionDocs)
            val splashImage = rootView.findViewById<ImageView>(R.id.about_logo)
            val imgAboutWarn: ImageView = rootView.findViewById(R.id.imgAboutWarning)

            // Both subproduct lines start hidden; txtAboutVersionDocs is not made visible again
            // anywhere in this method.
            txtAppVersionSubProduct.visibility = View.GONE
            txtAppVersionSubProductDocs.visibility = View.GONE
            imgAboutWarn.visibility = View.VISIBLE

            // DigistatCare wins when both products exist. The null check still covers findProduct
            // returning nothing even after hasProduct was true, in which case only the CE mark and
            // medical-device notice appear.
            if(prodInfo.hasProduct("DigistatCare") or prodInfo.hasProduct("ConnectUs")) {
                var subProduct = prodInfo.findProduct("DigistatCare")
                if (subProduct == null)
                    subProduct = prodInfo.findProduct("ConnectUs")

                if (subProduct != null) {
                    txtAppVersionSubProduct.visibility = View.VISIBLE
                    val subProductText = getString(R.string.app_about_version_product_docs).format(
                        (getString(R.string.app_about_description).format(subProduct.getDescription())),
                        (getString(R.string.app_about_revision).format(subProduct.getRevision())),
                        (getString(R.string.app_about_date).format(subProduct.getDate())),
                        (getString(R.string.app_about_document_id_suite).format(subProduct.getDocumentId())),
                        (getString(R.string.app_about_item_number).format(subProduct.getItemNumber()))
                    )

                    txtAppVersionSubProduct.text = subProductText
                    // INVISIBLE keeps the image's space in the layout, unlike GONE.
                    imgBlack.visibility = View.INVISIBLE
                }

                // show CEMark
                imgCEMark.visibility = View.VISIBLE

                // The medical-device notice is shown in both outcomes of the subproduct check.
                rootView.findViewById<TextView>(R.id.txtAboutMedicalDevice).visibility = View.VISIBLE

            }
            else {
                txtAppVersionSubProduct.visibility = View.GONE
                imgBlack.visibility = View.GONE
                rootView.findViewById<TextView>(R.id.txtAboutMedicalDevice).visibility = View.VISIBLE
            }


            // Every suite state swaps the logo to the suite splash image.
            splashImage.setImageResource(R.drawable.digistatsuitesplashdocs)

            // Overrides the GONE or INVISIBLE set in the branches above, so after any suite build
            // imgBlack ends up INVISIBLE and keeps its space.
            imgBlack.visibility = View.INVISIBLE


        }
        else {
            // A state that is neither single nor suite is shown the same way as missing data.
            setEmptySuite(txtAppVersion, rootView)
            rootView.findViewById<View>(R.id.imgCEMark).visibility = View.GONE
            rootView.findViewById<View>(R.id.imgBlack).visibility = View.GONE
        }

        return rootView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only on API 35 and later is the container padded by the combined system-bar and
        // display-cutout insets; older versions keep the layout's own padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // If no ScrollView with that id exists, no listener is set.
            view.findViewById<ScrollView>(getMainContainer())?.let { scrollView ->
                ViewCompat.setOnApplyWindowInsetsListener(scrollView) { v, windowInsets ->
                    val padding = windowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars() or
                                WindowInsetsCompat.Type.displayCutout()
                    )
                    v.setPadding(padding.left, padding.top, padding.right, padding.bottom)
                    // Returns the insets unconsumed so child views still receive them.
                    windowInsets
                }
            }
        }
    }

    /**
     * Shows the not-found text and hides both subproduct lines; the callers hide the images
     * themselves.
     */
    private fun setEmptySuite(txtAppVersion: TextView, rootView: View) {
        txtAppVersion.text = getString(R.string.app_about_product_not_found)
        rootView.findViewById<TextView>(R.id.txtAboutVersionCare).visibility = View.GONE
        rootView.findViewById<TextView>(R.id.txtAboutVersionDocs).visibility = View.GONE
    }
}
