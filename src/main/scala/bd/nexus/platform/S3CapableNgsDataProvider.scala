package bd.nexus.platform

import java.io.InputStream

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}
import htsjdk.samtools.SamInputResource

/**
 * Reads s3://bucket/key objects with the given credentials; other URIs go to StaticNgsDataProvider.
 * The system property via.s3.endpoint points the client at another S3 endpoint (path-style access);
 * via.s3.region sets the region (default us-east-1).
 */
class S3CapableNgsDataProvider(creds: AWSCredentialsProvider) extends NgsDataProvider {
  private lazy val s3: AmazonS3 = {
    val region = sys.props.getOrElse("via.s3.region", "us-east-1")
    val builder = AmazonS3ClientBuilder.standard().withCredentials(creds)
    sys.props.get("via.s3.endpoint") match {
      case Some(endpoint) =>
        builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region)).withPathStyleAccessEnabled(true).build()
      case None => builder.withRegion(region).withForceGlobalBucketAccessEnabled(true).build()
    }
  }

  private def isS3(u: ClientURI) = u.uri.getScheme == "s3"

  /** An S3 object is read as one sequential stream. */
  def createSamInputResource(u: ClientURI): SamInputResource =
    if (isS3(u)) SamInputResource.of(createInputStream(u)) else StaticNgsDataProvider.createSamInputResource(u)

  def createInputStream(u: ClientURI): InputStream =
    if (isS3(u)) s3.getObject(u.uri.getHost, u.uri.getPath.stripPrefix("/")).getObjectContent
    else StaticNgsDataProvider.createInputStream(u)
}
