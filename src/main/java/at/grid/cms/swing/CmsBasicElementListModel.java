package at.grid.cms.swing;

/**
 * model for displaying elements in a bulk manner.
 *
 *
 */
public class CmsBasicElementListModel
{

}
