/*
 * Lazily builds and caches, per process, a Cognito credentials provider, an S3 client signed with
 * it, and a TransferUtility over that client. Each getter creates its object on first use only,
 * and later calls return the cached one whatever context they pass. Every object is built from the
 * application context, so no Activity is held by the statics. getTransferUtility goes through
 * getS3Client, so uploads use the same client, region, endpoint and path-style settings.
 */
package app.util;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.zennolix.cmmpsDujana.R;

import cognito.CognitoCachingCredentialsProvider;

public class CloudStorage {
    private static AmazonS3Client s3Client;
    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static TransferUtility transferUtility;

    /**
     * Built once with the application context for the AP_SOUTH_1 region; later calls ignore their
     * context.
     */
    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        if (credentialsProvider == null)
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    "YOUR_IDENTITY_POOL_ID",
                    Regions.AP_SOUTH_1);
        return credentialsProvider;
    }

    public static AmazonS3Client getS3Client(Context context) {
        if (s3Client == null) {
            /*
             * Create a new S3Client with the Cognito Credentials
             * provider.
             */
            ClientConfiguration clientConfig = new ClientConfiguration();
            // Timeouts are in milliseconds: 30 s to connect and 60 s of socket inactivity.
            clientConfig.setConnectionTimeout(30000);
            clientConfig.setSocketTimeout(60000);

            s3Client = new AmazonS3Client(
                    getCredentialsProvider(context.getApplicationContext()),
                    clientConfig);
            // Sets the signing region. The endpoint set next then decides the host that requests
            // go to.
            s3Client.setRegion(Region.getRegion(
                    Regions.AP_SOUTH_1));
            // The object store is a setting (R.string.s3_endpoint), reached with path-style requests.
            s3Client.setEndpoint(context.getString(R.string.s3_endpoint));
            // Path-style access puts the bucket name in the URL path rather than in the host name.
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {
        // Uses getS3Client, so the transfer utility shares the cached client instead of creating a
        // second one.
        if (transferUtility == null)
            transferUtility = new TransferUtility(getS3Client(context.getApplicationContext()), context.getApplicationContext());
        return transferUtility;
    }
}
