// Stand-in: Amazon Cognito sign-in. The app signs in to a Cognito identity pool
// ("YOUR_IDENTITY_POOL_ID", a placeholder) to get AWS credentials for its S3 uploads; no pool can
// be reached from here, and the replacement server's S3-style store checks no signature. So this
// provider, under the name the app uses, hands the AWS client fixed credentials and signs in to
// nothing.
package cognito;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;

/**
 * Credentials for the S3 client without a Cognito sign-in: always the same fixed pair.
 */
public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }

    @Override
    public AWSCredentials getCredentials() {
        return new BasicAWSCredentials("stand-in", "stand-in");
    }

    @Override
    public void refresh() {
    }
}
