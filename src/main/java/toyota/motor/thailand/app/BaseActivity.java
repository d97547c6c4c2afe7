/*
 * Empty FragmentActivity subclass that adds no fields or behaviour.
 */
package toyota.motor.thailand.app;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity
{

}
