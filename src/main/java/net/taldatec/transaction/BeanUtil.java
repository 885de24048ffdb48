package net.taldatec.transaction;

import java.lang.reflect.Field;

/**
 * helper method for Bean stuff
 */
public class BeanUtil
{
    /**
     * copy matching public fields; fails if the target lacks one of them
     *
     */
    public static void copyTo(Object from, Object to)
        throws NoSuchFieldException, SecurityException, IllegalArgumentException,
            IllegalAccessException
    {
        for (Field f : from.getClass().getFields())
        {
            Field fto = to.getClass().getField(f.getName());
            if (fto != null)
            {
                boolean ffrom = f.isAccessible();
                if (!ffrom)
                {
                    f.setAccessible(true);
                }
                boolean fto2 = fto.isAccessible();
                if (!fto2)
                {
                    fto.setAccessible(true);
                }
                fto.set(to, f.get(from));
                if (!fto2)
                {
                    fto.setAccessible(fto2);
                }
                if (!ffrom)
                {
                    f.setAccessible(ffrom);
                }
            }
        }
    }

    /**
     * copy differing fields to persistent bean, treating empty strings as null
     *
     */
    public static boolean updateFrom(Object to, Object from)
    {
        boolean change = false;

        for (Field fto : to.getClass().getDeclaredFields())
        {
            try
            {
                if (!fto.getName().equals("id"))
                {
                    Field f = from.getClass().getDeclaredField(fto.getName());
                    boolean ffrom = fto.isAccessible();
                    if (!ffrom)
                    {
                        fto.setAccessible(true);
                    }
                    boolean fto2 = f.isAccessible();
                    if (!fto2)
                    {
                        f.setAccessible(true);
                    }

                    Object t = fto.get(to);
                    Object thefrom = f.get(from);

                    // no empty strings in from
                    if (thefrom != null)
                    {
                        if (thefrom instanceof String)
                        {
                            String s = (String) thefrom;
                            s = s.trim();
                            thefrom = s.isEmpty() ? null : s;
                        }
                    }

                    // no empty strings in to
                    if (t != null)
                    {
                        if (t instanceof String)
                        {
                            String s = (String) t;
                            s = s.trim();
                            t = s.isEmpty() ? null : s;
                        }
                    }

                    // only if the value from FROM is not empty
                    if (t == null)
                    {
                        if (thefrom != null)
                        {
                            fto.set(to, thefrom);
                            change = true;
                        }
                    }
                    else if (thefrom != null)
                    {
                        // for partner fiels, we descend only, no replacement
                        if (!t.getClass().getName().startsWith("java."))
                        {
                            if (updateFrom(t, thefrom))
                            {
                                change = true;
                            }
                        }
                        else
                        {
                            if (!t.equals(thefrom))
                            {
                                fto.set(to, thefrom);
                                change = true;
                            }
                        }
                    }
                    else
                    {
                        fto.set(to, thefrom);
                        change = true;
                    }


                    if (!ffrom)
                    {
                        fto.setAccessible(ffrom);
                    }
                    if (!fto2)
                    {
                        f.setAccessible(fto2);
                    }
                }
            }
            catch (Exception ex)
            {
                // fields missing in the source or not settable are skipped
            }
        }

        return change;
    }

    /**
     * set from.fields to to.fields
     *
     */
    public static void setFrom(Object to, Object from)
    {
        for (Field fto : to.getClass().getDeclaredFields())
        {
            try
            {
                Field f = from.getClass().getDeclaredField(fto.getName());
                boolean ffrom = fto.isAccessible();
                if (!ffrom)
                {
                    fto.setAccessible(true);
                }
                boolean fto2 = f.isAccessible();
                if (!fto2)
                {
                    f.setAccessible(true);
                }

                Object thefrom = f.get(from);
                fto.set(to, thefrom);

                if (!ffrom)
                {
                    fto.setAccessible(ffrom);
                }
                if (!fto2)
                {
                    f.setAccessible(fto2);
                }
            }
            catch (Exception ex)
            {
                // skip fields that do not exist in source
            }
        }
    }
}
