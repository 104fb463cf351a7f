/*
 * Drives the device camera app to capture an image or video and reports the outcome as events. The
 * constructor derives the permission list from the manifest, builds the FileProvider authority and
 * replaces the StrictMode VM policy. The authorisation methods check or request that list. launch
 * needs authorisation; it stores the media type and options, then starts the capture activity.
 * onActivityResult, reached through the context's listener list, reads those fields, stores or
 * scans the file, dispatches COMPLETE or CANCEL and clears the fields. Each launch overwrites the
 * shared path, capture time and options, so one capture is tracked at a time.
 */
package com.elsarix.extension.cameraui.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.DebugUtil;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.cameraui.events.CameraUIEvent;
import com.elsarix.extension.cameraui.permissions.Authorisation;
import com.elsarix.extension.cameraui.util.FREUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Controller class for {@link CameraUIExtension}.
 *
 *
 */
public class CameraUIController extends ActivityStateListener
{
    public final static String TAG = CameraUIController.class.getSimpleName();


    /**
     * Set by every constructor from the host package name. For example, package a.b gives
     * "a.b.fileprovider". FileProvider.getUriForFile in launch needs a provider declared under
     * this authority.
     */
    public static String FILEPROVIDER = "";


    private IExtensionContext _extContext    = null;

    private Authorisation _auth;
    /**
     * The permission list checked and requested by all authorisation methods and by launch. It is
     * fixed at construction.
     */
    private String[] _permissions;


    private static final String FILEPROVIDER_SUFFIX = ".fileprovider";


    /**
     * These request codes let onActivityResult tell camera results apart from the host's other
     * activity results, which also arrive here.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 10551;
    private static final int REQUEST_VIDEO_CAPTURE = 10552;
    /**
     * Absolute path of the image file handed to the camera. launch sets it for images only, and
     * the image result reads it.
     */
    private String                  _path;
    /**
     * Wall-clock milliseconds at which a capture activity was started. It bounds the media store
     * search by date added; 0 means no launch has set it.
     */
    private long                    _captureTime            = 0;
    private String                  _requestedMediaType     = null;
    private CameraUIOptions         _options                = null;



    public CameraUIController( IExtensionContext extensionContext )
    {
        _extContext = extensionContext;
        _auth       = new Authorisation( _extContext );
        // WRITE_EXTERNAL_STORAGE is always in the list. CAMERA is added only when the app's
        // manifest requests it, so without that declaration CAMERA is never checked or requested.
        _permissions = checkManifestForPermissions(
                new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                new String[] {
                        Manifest.permission.CAMERA
                }
        );

        FILEPROVIDER = _extContext.getActivity().getPackageName() + FILEPROVIDER_SUFFIX;

        // A VM policy from a fresh builder enables no detections. Setting it replaces the
        // process-wide VM policy for the whole app, not just for this extension.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }


    public void dispose()
    {
    }



    /**
     * Does this device support launching the camera UI?
     *
     * @return
     */
    public boolean isSupported()
    {
        Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        // Only the image capture action is checked, so video support is not covered by this
        // result.
        return ( takePictureIntent.resolveActivity( _extContext.getActivity().getPackageManager() ) != null );
    }


    /**
     * This checks to make sure we request permissions for any permissions requested in the AndroidManifest
     *
     * @param required // We must have these permissions
     * @param optional // We will request if needed for anything specified in AndroidManifest.xml and may be optional
     * @return
     */
    private String[] checkManifestForPermissions(String[] required, String[] optional)
    {
        // Required entries come first and are added unconditionally.
        ArrayList<String> perms = new ArrayList<String>();
        for ( String requiredPermission : required )
        {
            perms.add( requiredPermission );
        }

        PackageManager pm = _extContext.getActivity().getPackageManager();
        try
        {
            // Check requested permissions
            //
            PackageInfo packageInfo = pm.getPackageInfo( _extContext.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS );
            // Each manifest permission is compared with every optional one, and a match is
            // appended. If reading the package info fails, the catch ends the scan and keeps
            // whatever was added so far.
            for ( int i = 0; i < packageInfo.requestedPermissions.length; i++ )
            {
                FREUtils.log( TAG, "requestedPermissions[%d]=%s", i, packageInfo.requestedPermissions[i] );
                for ( String op : optional )
                if ( op.equals( packageInfo.requestedPermissions[i] ) )
                {
                    perms.add( op );
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // copyOf turns the Object[] from toArray into a String[] of the same length.
        return Arrays.copyOf( perms.toArray(), perms.size(), String[].class );
    }


    public String authorisationStatus()
    {
        FREUtils.log( TAG, "authorisationStatus()" );
        // Returns "authorised" when hasPermissions is true. Otherwise it returns "should_explain"
        // if Authorisation says a rationale should be shown, and "not_determined" if not.
        return (_auth.hasPermissions(_permissions) ? "authorised" : (_auth.shouldExplainPermissions(_permissions) ? "should_explain" : "not_determined"));
    }


    public boolean hasAuthorisation()
    {
        FREUtils.log( TAG, "hasAuthorisation()" );
        return _auth.hasPermissions(_permissions);
    }


    public boolean requestAuthorisation()
    {
        FREUtils.log( TAG, "requestAuthorisation()" );
        return _auth.requestPermissions( _permissions );
    }


    public boolean canOpenDeviceSettings()
    {
        FREUtils.log( TAG, "canOpenDeviceSettings()" );
        // Always false, matching openDeviceSettings, which only logs and returns false.
        return false;
    }


    public boolean openDeviceSettings()
    {
        FREUtils.log( TAG, "openDeviceSettings()" );
        return false;
    }




    //
    // Launch functionality
    //
    //

    public boolean launch( String mediaType, CameraUIOptions options )
    {
        FREUtils.log( TAG, "launch( %s, %s )", mediaType, options.toString() );
        // Without the permissions, no activity is started, no event is dispatched and the caller
        // gets false.
        if ( !hasAuthorisation() )
        {
            return false;
        }

        // Stored before the intent is built so onActivityResult can read them. They stay set even
        // when the launch then fails or the media type is neither "image" nor "video".
        _requestedMediaType = mediaType;
        _options            = options;

        try
        {
            if ( "image".equals( mediaType ) )
            {
                Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

                // A null resolveActivity means no app handles the action, and the method falls
                // through to return false.
                if ( takePictureIntent.resolveActivity( _extContext.getActivity().getPackageManager() ) != null )
                {
                    // Create the File where the photo should go
                    File photoFile = createImageFile();

                    // Only set the output location if the File was created
                    if ( photoFile != null )
                    {
                        _path = photoFile.getAbsolutePath();
                        FREUtils.log( TAG, "FILEPROVIDER:%s", FILEPROVIDER );
                        FREUtils.log( TAG, "path=%s", _path );
                        // A content URI under the provider authority, passed as EXTRA_OUTPUT so
                        // the camera app writes the photo into photoFile.
                        Uri imageUri = FileProvider.getUriForFile( _extContext.getActivity(), FILEPROVIDER, photoFile );

                        takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
                        FREUtils.log( TAG, "imageUri=%s", imageUri.toString() );

                        // Every activity able to handle the intent gets read and write access to
                        // the URI, since whichever one runs must write the file.
                        List<ResolveInfo> resInfoList = _extContext.getActivity().getPackageManager().queryIntentActivities( takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY );
                        for ( ResolveInfo resolveInfo : resInfoList )
                        {
                            String packageName = resolveInfo.activityInfo.packageName;
                            _extContext.getActivity().grantUriPermission( packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        }
                    }

                    // Taken just before starting the activity, so the later media store query sees
                    // only rows added from one second before this point.
                    _captureTime = System.currentTimeMillis();
                    _extContext.getActivity().startActivityForResult( takePictureIntent, REQUEST_IMAGE_CAPTURE );
                    return true;
                }
            }
            else if ( "video".equals( mediaType ) )
            {
                Intent takeVideoIntent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
                if ( takeVideoIntent.resolveActivity( _extContext.getActivity().getPackageManager() ) != null )
                {
                    // videoQualityForIntent gives 0 for "low" and 1 for anything else.
                    takeVideoIntent.putExtra( MediaStore.EXTRA_VIDEO_QUALITY, _options.videoQualityForIntent() );
                    // -1 is the default and means no limit, so the extra is left out.
                    if ( _options.videoMaximumDuration != -1 )
                    {
                        takeVideoIntent.putExtra( MediaStore.EXTRA_DURATION_LIMIT, _options.videoMaximumDuration );
                    }

                    _captureTime = System.currentTimeMillis();
                    _extContext.getActivity().startActivityForResult( takeVideoIntent, REQUEST_VIDEO_CAPTURE );
                    return true;
                }
            }
        }
        catch ( Exception e )
        {
            // Any failure while building or starting the intent, including from getUriForFile, is
            // reported here and the method returns false.
            FREUtils.handleException( e );
        }

        return false;
    }




    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        FREUtils.log( TAG, "onActivityResult( %d, %d, %s )", requestCode, resultCode, (intent == null ? "null" : DebugUtil.bundleToString(intent.getExtras())) );
        try
        {
            // Every activity result of the host arrives here; only the two capture request codes
            // are handled.
            switch ( requestCode )
            {
                case REQUEST_IMAGE_CAPTURE:
                {
                    if ( resultCode == Activity.RESULT_OK )
                    {
                        int orientation = -1;

                        try
                        {
                            // The file size is used to pick which recent media store row is this
                            // photo, since the query can return several rows.
                            long fileSize = new File(_path).length();
                            // DATE_ADDED is in seconds. For example, a _captureTime of 5,000,900
                            // ms gives 5000 − 1 = 4999, so rows added at second 4999 or later are
                            // scanned newest first.
                            Cursor mediaCursor = _extContext.getActivity().getContentResolver().query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.MediaColumns.SIZE},
                                    MediaStore.MediaColumns.DATE_ADDED + ">=?",
                                    new String[]{String.valueOf(_captureTime / 1000 - 1)},
                                    MediaStore.MediaColumns.DATE_ADDED + " desc");

                            // The media store is skipped when no launch has set _captureTime or no
                            // row matched the date bound. In that case the EXIF fallback below
                            // decides.
                            if (mediaCursor != null && _captureTime != 0 && mediaCursor.getCount() > 0)
                            {
                                FREUtils.log(TAG, "mediaCursor.getCount()=%d", mediaCursor.getCount());

                                // Find the media store entry whose size matches the captured file
                                while (mediaCursor.moveToNext())
                                {
                                    long size = mediaCursor.getLong(1);
                                    if (size == fileSize)
                                    {
                                        orientation = mediaCursor.getInt(0);
                                        FREUtils.log(TAG, "orientation from media store: %d", orientation);
                                        break;
                                    }
                                }
                            }

                            // Falls back to EXIF if no media store row matched, with its code turned
                            // into degrees as the media store gives them. parseInt throws when the
                            // tag is missing, and the exception is caught below, leaving
                            // orientation at -1.
                            if (orientation == -1)
                            {
                                ExifInterface exif = new ExifInterface(_path);
                                int code = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                                // Any other EXIF code, such as normal or a flipped variant, maps
                                // to 0.
                                orientation = code == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                                        : code == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                                        : code == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                                FREUtils.log(TAG, "orientation from EXIF: %d", orientation);
                            }
                        }
                        catch (Exception e)
                        {
                            FREUtils.handleException(e);
                        }

                        // createImageFile already placed the photo in DCIM when this is set, so
                        // only a media scan is requested. Cache and private-folder photos need no
                        // move.
                        if ( _options.saveToCameraRoll )
                        {
                            addMediaToGallery( _path );
                        }

                        _extContext.dispatchEvent( CameraUIEvent.COMPLETE, CameraUIEvent.formatForEvent( "file://" + _path, _requestedMediaType, orientation ) );
                    }
                    else
                    {
                        // A non-OK result, such as the user backing out of the camera, becomes
                        // CANCEL with empty data.
                        _extContext.dispatchEvent( CameraUIEvent.CANCEL, "" );
                    }
                    break;
                }

                case REQUEST_VIDEO_CAPTURE:
                {
                    if ( resultCode == Activity.RESULT_OK )
                    {
                        // Video results always report orientation 0.
                        int orientation = 0;
                        // The video location comes from the returned intent's data URI, not from a
                        // path chosen at launch.
                        Uri videoUri = intent.getData();
                        String path = filepathForUri( videoUri );

                        if ( null != path )
                        {
                            // The video is scanned in place for the camera roll, otherwise moved
                            // into the cache, otherwise moved into the private .nomedia folder.
                            // The move helpers return null if the source is missing, or their
                            // empty initial path when copying fails.
                            if ( _options.saveToCameraRoll )
                            {
                                addUriToGallery( Uri.fromFile(new File(path)) );
                            }
                            else if ( _options.saveFilesInCache )
                            {
                                path = moveToCache( path );
                            }
                            else
                            {
                                path = moveToNoMedia( path );
                            }
                            // The reported path may be that null or empty value if a move did not
                            // complete.
                            _extContext.dispatchEvent( CameraUIEvent.COMPLETE, CameraUIEvent.formatForEvent( path, _requestedMediaType, orientation ) );
                        }
                        else
                        {
                            _extContext.dispatchEvent( CameraUIEvent.CANCEL, "" );
                        }
                    }
                    else
                    {
                        _extContext.dispatchEvent( CameraUIEvent.CANCEL, "" );
                    }
                    break;
                }

                default:
                    break;
            }
        }
        catch ( Exception e )
        {
            FREUtils.handleException( e );
        }

        // Cleared after every result, including results with other request codes.
        _requestedMediaType = null;
        _options            = null;
    }





    /**
     * Builds the image file location for a photo we are trying to take.
     *
     * @return
     * @throws IOException
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp    = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.UK).format(new Date());
        // Names follow IMG_yyyyMMdd_HHmmssSSS.jpg. The millisecond field separates captures made
        // in the same second, and the fixed locale keeps the digit format independent of the
        // device locale.
        String imageFileName = "IMG_" + timeStamp;
        String file         = ".jpg";
        File   storageDir;

        // The same three-way choice is applied to video results: public DCIM for the camera roll,
        // then the app cache, then a private folder.
        if ( _options.saveToCameraRoll )
        {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        else
        {
            if ( _options.saveFilesInCache )
            {
                storageDir = _extContext.getActivity().getCacheDir();
            }
            else
            {
                // The .nomedia marker tells the media scanner to skip this folder. Results from
                // mkdirs and createNewFile are ignored, and createNewFile leaves an existing
                // marker alone.
                storageDir = new File( _extContext.getActivity().getFilesDir(), "/.elsarix_nomedia/" );
                storageDir.mkdirs();
                try
                {
                    File nomedia = new File( storageDir, ".nomedia" );
                    nomedia.createNewFile();
                } catch( Exception e ) { }
            }
        }

        // Only the path is built; the file itself is left for the camera app to write.
        return new File( storageDir, imageFileName + file );
    }



    /**
     * Returns the filepath for the given uri.
     *
     * @param contentUri
     * @return
     */
    private String filepathForUri( Uri contentUri )
    {
        String filePath;
        FREUtils.log( TAG, "URI = %s", contentUri.toString() );
        // Content URIs are resolved through the media provider's DATA column, while other schemes,
        // such as file, use the URI's own path.
        if (contentUri != null && "content".equals(contentUri.getScheme()))
        {
            Cursor cursor = _extContext.getActivity().getContentResolver().query(contentUri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            // Only the first row's DATA value is read.
            cursor.moveToFirst();
            filePath = cursor.getString(0);
            cursor.close();
        }
        else
        {
            filePath = contentUri.getPath();
        }
        FREUtils.log( TAG, "Chosen path = %s", filePath );
        return filePath;
    }


    /**
     * Adds the file to the gallery
     *
     * @param mediaPath
     */
    private void addMediaToGallery( String mediaPath )
    {
        FREUtils.log( TAG, "addMediaToGallery( %s )", mediaPath );
        File f = new File(mediaPath);

        Uri contentUri = Uri.fromFile(f);
        addUriToGallery( contentUri );
    }


    /**
     * Adds the file to the gallery
     *
     * @param contentUri
     */
    private void addUriToGallery( Uri contentUri )
    {
        FREUtils.log( TAG, "addUriToGallery( %s )", contentUri.toString() );
        // Asks the media scanner to index the file so it appears in the gallery. The broadcast is
        // fire-and-forget and nothing waits for the scan.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        mediaScanIntent.setData(contentUri);
        _extContext.getActivity().sendBroadcast(mediaScanIntent);
    }



    /**
     * Moves the file to the app cache directory
     *
     * @param existing
     * @return
     */
    private String moveToCache( String existing )
    {
        String path = "";
        FREUtils.log( TAG, "moveToCache( %s )", existing );
        try
        {
            File existingFile = new File( existing );
            // A missing source gives null, which the video branch passes on in its COMPLETE event.
            if ( !existingFile.exists() ) return null;

            File storageDir = _extContext.getActivity().getCacheDir();
            // The original file name is kept. Because append is false, a file of the same name
            // already in the cache is overwritten.
            File cacheFile = new File( storageDir, existingFile.getName() );

            InputStream in = new FileInputStream( existing );
            FileOutputStream out = new FileOutputStream( cacheFile, false );
            try
            {
                // The file is moved by copying its bytes and then deleting the source, a chunk of
                // up to 1024 bytes at a time.
                byte[] buffer = new byte[1024];
                int read;
                while( (read = in.read(buffer)) != -1 )
                {
                    out.write( buffer, 0, read );
                }
            }
            catch ( IOException e )
            {
                // On a read or write error, the original is kept alongside a partial copy and the
                // empty initial path is returned.
                FREUtils.handleException( e );
                // the original stays where it is
                in.close();
                out.close();
                return path;
            }

            in.close();
            out.flush();
            out.close();

            // The delete result is not checked, so the source can remain next to the copy.
            existingFile.delete();

            path = cacheFile.getAbsolutePath();
        }
        catch ( Exception e )
        {
            // Errors before or after the copy loop, such as failing to open either stream, also
            // return the empty initial path.
            FREUtils.handleException( e );
        }
        return path;
    }



    /**
     * Moves the file to the app's private .nomedia directory
     *
     * @param existing
     * @return
     */
    private String moveToNoMedia( String existing )
    {
        String path = "";
        FREUtils.log( TAG, "moveToNoMedia( %s )", existing );
        try
        {
            File existingFile = new File( existing );
            if ( !existingFile.exists() ) return null;

            // The same private folder and .nomedia marker that createImageFile uses, so
            // kept-private images and videos share one location.
            File storageDir = new File( _extContext.getActivity().getFilesDir(), "/.elsarix_nomedia/" );
            storageDir.mkdirs();

            File nomedia = new File( storageDir, ".nomedia" );
            nomedia.createNewFile();

            // The original name is kept, and an existing file of that name is overwritten.
            File nomediaFile = new File( storageDir, existingFile.getName() );

            InputStream in = new FileInputStream( existing );
            FileOutputStream out = new FileOutputStream( nomediaFile, false );
            try
            {
                byte[] buffer = new byte[1024];
                int read;
                while( (read = in.read(buffer)) != -1 )
                {
                    out.write( buffer, 0, read );
                }
            }
            catch ( IOException e )
            {
                FREUtils.handleException( e );
                // the original stays where it is
                in.close();
                out.close();
                // As in moveToCache, a copy error leaves the original in place and returns the
                // empty initial path.
                return path;
            }

            in.close();
            out.flush();
            out.close();

            existingFile.delete();

            // The path is set only after the source delete is attempted, so a non-empty result
            // means the copy completed.
            path = nomediaFile.getAbsolutePath();
        }
        catch ( Exception e )
        {
            FREUtils.handleException( e );
        }
        return path;
    }







}
