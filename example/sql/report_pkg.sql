CREATE OR REPLACE PACKAGE BODY report_pkg AS
  PROCEDURE archive_report(p_id NUMBER) IS
  BEGIN
    INSERT INTO report_archive SELECT * FROM report WHERE id = p_id;
    DELETE FROM report WHERE id = p_id;
  END;

  PROCEDURE nightly IS
  BEGIN
    FOR r IN (SELECT id FROM report WHERE created < SYSDATE - 30) LOOP
      archive_report(r.id);
    END LOOP;
  EXCEPTION
    WHEN OTHERS THEN
      RAISE_APPLICATION_ERROR(-20001, 'Nightly archive failed');
  END;
END report_pkg;
/
